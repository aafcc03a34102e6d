/*
 * Tints every menu icon with a color taken from the current theme. The theme attribute is first
 * resolved to a color value, then each item's icon is wrapped, mutated, tinted and set back on the
 * item. Items without an icon are skipped.
 */
package org.valnoria.mobile.about.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.core.graphics.drawable.DrawableCompat

object DrawableUtil {
    private fun tintAllMenuIcons(menu: Menu, @ColorInt color: Int) {
        for (i in 0 until menu.size()) {
            val menuItem = menu.getItem(i)
            tintMenuItemIcon(menuItem, color)
        }
    }

    fun tintAllMenuIconsForTheme(context: Context, menu: Menu, @AttrRes themeAttr: Int) {
        val color = resolveThemeColor(context, themeAttr)
        tintAllMenuIcons(menu, color)
    }

    @ColorInt
    private fun resolveThemeColor(context: Context, @AttrRes themeAttr: Int): Int {
        val value = TypedValue()
        val theme = context.theme
        // Passing true follows references, so an attribute that points to a color resource still
        // puts the final color in data.
        theme.resolveAttribute(themeAttr, value, true)
        return value.data
    }

    private fun tintMenuItemIcon(menuItem: MenuItem, color: Int) {
        val drawable = menuItem.icon
        if (drawable != null) {
            menuItem.icon = tintDrawable(drawable, color)
        }
    }

    private fun tintDrawable(drawable: Drawable, color: Int): Drawable {
        // Mutating the wrapped drawable keeps the tint from reaching other drawables that share
        // the same state.
        val wrappedDrawable = DrawableCompat.wrap(drawable).mutate()
        DrawableCompat.setTint(wrappedDrawable, color)
        return wrappedDrawable
    }
}
