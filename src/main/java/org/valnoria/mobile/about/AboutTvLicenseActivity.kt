/*
 * Shows a LicenseFragment for one library. onCreate binds two required string extras, the asset
 * name and the library name, into lateinit fields. On first creation it passes them to a new
 * fragment placed in aboutContainer; after recreation the restored fragment is kept. Pressing the
 * up button does the same as pressing Back.
 */
package org.valnoria.mobile.about

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

class AboutTvLicenseActivity : AppCompatActivity() {

    lateinit var tvAssetName: String
    lateinit var tvLibraryName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about_tv_fragment)

        // The fields must be bound before the fragment is created, or reading them would throw. A
        // missing key throws IllegalStateException.
        intent.run { bindExtras(this) }

        if (savedInstanceState == null) {
            val frag = LicenseFragment.newInstance(tvAssetName, tvLibraryName)
            supportFragmentManager.beginTransaction()
                    .replace(R.id.aboutContainer, frag)
                    .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun bindExtras(intent: Intent) {
        if (!intent.hasExtra(EXTRA_ASSET_NAME)) {
            throw IllegalStateException("Required Extra with key '$EXTRA_ASSET_NAME' was not found for 'tvAssetName'")
        }
        // hasExtra can be true while the stored value is null or not a String. In that case
        // getStringExtra returns null and the !! throws NullPointerException.
        tvAssetName = intent.getStringExtra(EXTRA_ASSET_NAME)!!
        if (!intent.hasExtra(EXTRA_LIBRARY_NAME)) {
            throw IllegalStateException("Required Extra with key '$EXTRA_LIBRARY_NAME' was not found for 'tvLibraryName'")
        }
        tvLibraryName = intent.getStringExtra(EXTRA_LIBRARY_NAME)!!
    }

    companion object {
        const val EXTRA_ASSET_NAME = "EXTRA_ASSET_NAME"
        const val EXTRA_LIBRARY_NAME = "EXTRA_LIBRARY_NAME"
    }
}
