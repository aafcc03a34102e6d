package org.valnoria.mobile.util

object LdsTagUtil {
    /** Android log tags may be at most 23 characters long. */
    private const val MAX_TAG_LENGTH = 23

    /**
     * The prefix followed by the class's simple name, cut to the length a log tag may have,
     * e.g. "bm.MainActivity".
     */
    @JvmStatic
    fun createTag(prefix: String, clazz: Class<*>): String {
        return (prefix + clazz.simpleName).take(MAX_TAG_LENGTH)
    }
}
