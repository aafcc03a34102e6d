/*
 * Serializable holder for an app's name, version, build time, package and install source.
 */
package org.valnoria.mobile.about.util

import java.io.Serializable

class ApplicationInformation constructor(val name: String, val version: Version, val buildTime: String, val packageName: String, val installSource: String) : Serializable
