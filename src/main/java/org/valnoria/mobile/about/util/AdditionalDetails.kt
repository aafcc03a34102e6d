/*
 * Serializable list of string pairs, copied from the list passed in.
 */
package org.valnoria.mobile.about.util

import java.io.Serializable
import kotlin.collections.ArrayList

class AdditionalDetails constructor(
        details: ArrayList<Pair<String, String>>) : ArrayList<Pair<String, String>>(details), Serializable
