/*
 * Hosts a LibrariesFragment for the library list. onCreate first reads two required extras into
 * the lateinit lists through bindExtras. Only on a fresh start does it build the fragment from
 * those lists and put it in aboutContainer. On recreation the fragment manager restores the
 * existing fragment, so no second one is added. The up button behaves like Back.
 */
package org.valnoria.mobile.about

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

class AboutTvLibrariesActivity : AppCompatActivity() {

    lateinit var tvCommonLibraries: ArrayList<CommonLibrary>
    lateinit var tvCustomLibraries: ArrayList<Library>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about_tv_fragment)

        // This must run before the fragment is built, because the lateinit lists are read there. A
        // missing extra throws IllegalStateException and ends onCreate.
        intent.run { bindExtras(this) }

        if (savedInstanceState == null) {
            val frag = LibrariesFragment.newInstance(tvCommonLibraries, tvCustomLibraries)
            supportFragmentManager.beginTransaction()
                    .replace(R.id.aboutContainer, frag, LibrariesFragment.TAG)
                    .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item has no id, so it falls through to super along with every other non-home
        // item.
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun bindExtras(intent: Intent) {
        if (!intent.hasExtra(EXTRA_COMMON_LIBRARIES)) {
            throw IllegalStateException("Required Extra with key '$EXTRA_COMMON_LIBRARIES' was not found for 'tvCommonLibraries'")
        }
        tvCommonLibraries = intent.getParcelableArrayListExtra(EXTRA_COMMON_LIBRARIES)!!
        if (!intent.hasExtra(EXTRA_CUSTOM_LIBRARIES)) {
            throw IllegalStateException("Required Extra with key '$EXTRA_CUSTOM_LIBRARIES' was not found for 'tvCustomLibraries'")
        }
        // Common libraries arrive as a Parcelable list, but custom ones as a Serializable extra.
        // The cast fails if a different type is stored under this key.
        tvCustomLibraries = intent.getSerializableExtra(EXTRA_CUSTOM_LIBRARIES) as ArrayList<Library>
    }

    companion object {
        const val EXTRA_COMMON_LIBRARIES = "EXTRA_COMMON_LIBRARIES"
        const val EXTRA_CUSTOM_LIBRARIES = "EXTRA_CUSTOM_LIBRARIES"
    }
}
