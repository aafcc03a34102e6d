package org.valnoria.mobile.about

/**
 * String keys shared by the about screens; each value equals its constant's name.
 */
object AboutConst {
    const val KEY_ABOUT = "KEY_ABOUT"
    const val KEY_FEEDBACK = "KEY_FEEDBACK"
    const val KEY_ADDITIONAL_SETTINGS = "KEY_ADDITIONAL_SETTINGS"
    const val KEY_FEATURED_APPS = "KEY_FEATURED_APPS"
}
