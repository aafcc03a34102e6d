package org.valnoria.mobile.about.util

import java.io.Serializable

/**
 * An application version: its name (e.g. "1.2.3") and its version code.
 */
class Version constructor(val name: String, val code: Int) : Serializable
