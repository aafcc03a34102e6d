/*
 * Serializable list of strings, copied from the list passed in.
 */
package org.valnoria.mobile.about.util

import java.io.Serializable
import kotlin.collections.ArrayList

class Categories constructor(categories: ArrayList<String>) : ArrayList<String>(categories), Serializable
