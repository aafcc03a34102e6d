/*
 * Holds the name, package name and icon URL of a featured app.
 */
package org.valnoria.mobile.about

data class FeaturedApp(
        val name: String,
        val packageName: String,
        val iconUrl: String
)
