/*
 * Shows the acknowledgements screen. onCreate reads two required library lists from the launching
 * intent, sets a toolbar with an up button and the title, and adds a LibrariesFragment built from
 * those lists. The intent is read on every creation, so the lateinit lists are set before they are
 * used. The fragment is added only on a fresh start, because after recreation the fragment manager
 * restores it under LibrariesFragment.TAG.
 */
package org.valnoria.mobile.about

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class AboutLibrariesActivity : AppCompatActivity() {

    lateinit var commonLibraries: ArrayList<CommonLibrary>

    lateinit var customLibraries: ArrayList<Library>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_fragment)

        // Throws IllegalStateException if either extra is missing, so any launcher must supply
        // both keys.
        bindExtras(intent!!)
        val toolbar = findViewById<Toolbar>(R.id.aboutToolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.about_acknowledgements)

        if (savedInstanceState == null) {
            val fragment = LibrariesFragment.newInstance(commonLibraries, customLibraries)
            supportFragmentManager.beginTransaction().replace(R.id.aboutContainer, fragment, LibrariesFragment.TAG).commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The null check allows for the nullable MenuItem parameter. Up navigation behaves like a
        // back press.
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    // Reads the required library lists from the launching intent
    private fun bindExtras(intent: Intent) {
        if (!intent.hasExtra(EXTRA_COMMON_LIBRARIES)) {
            throw IllegalStateException("Required Extra with key 'EXTRA_COMMON_LIBRARIES' was not found for 'commonLibraries'")
        }
        // Common libraries arrive as a Parcelable list. Custom libraries arrive as a Serializable
        // list, which is cast back without a type check.
        commonLibraries = intent.getParcelableArrayListExtra<CommonLibrary>(EXTRA_COMMON_LIBRARIES)

        if (!intent.hasExtra(EXTRA_CUSTOM_LIBRARIES)) {
            throw IllegalStateException("Required Extra with key 'EXTRA_CUSTOM_LIBRARIES' was not found for 'customLibraries'")
        }
        @Suppress("UNCHECKED_CAST")
        customLibraries = intent.getSerializableExtra(EXTRA_CUSTOM_LIBRARIES) as ArrayList<Library>
    }

    companion object {
        const val EXTRA_COMMON_LIBRARIES = "EXTRA_COMMON_LIBRARIES"
        const val EXTRA_CUSTOM_LIBRARIES = "EXTRA_CUSTOM_LIBRARIES"
    }
}
