/*
 * Shows one library's license. onCreate requires an asset name and a library name in the launching
 * intent, sets a toolbar with an up button, and on a fresh start adds a LicenseFragment built from
 * those two names. Unlike the libraries screen, it sets no title and adds the fragment without a
 * tag. After recreation, the fragment manager restores the existing fragment.
 */
package org.valnoria.mobile.about

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class AboutLicenseActivity : AppCompatActivity() {

    lateinit var assetName: String
    lateinit var libraryName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_fragment)

        bindExtras(intent!!)
        val toolbar = findViewById<Toolbar>(R.id.aboutToolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (savedInstanceState == null) {
            val fragment = LicenseFragment.newInstance(assetName, libraryName)
            supportFragmentManager.beginTransaction().replace(R.id.aboutContainer, fragment).commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Treats the toolbar's up button as a back press.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    // Reads the required asset and library names from the launching intent
    private fun bindExtras(intent: Intent) {
        if (!intent.hasExtra(EXTRA_ASSET_NAME)) {
            throw IllegalStateException("Required Extra with key 'EXTRA_ASSET_NAME' was not found for 'assetName'")
        }
        // If the key is present but its value is null, !! fails with a NullPointerException
        // instead of the IllegalStateException above.
        assetName = intent.getStringExtra(EXTRA_ASSET_NAME)!!

        if (!intent.hasExtra(EXTRA_LIBRARY_NAME)) {
            throw IllegalStateException("Required Extra with key 'EXTRA_LIBRARY_NAME' was not found for 'libraryName'")
        }
        libraryName = intent.getStringExtra(EXTRA_LIBRARY_NAME)!!
    }

    companion object {
        const val EXTRA_ASSET_NAME = "EXTRA_ASSET_NAME"
        const val EXTRA_LIBRARY_NAME = "EXTRA_LIBRARY_NAME"
    }
}
