/*
 * Shows one license text from the app's assets in a WebView and uses the library name as the
 * activity title. newInstance stores both strings as arguments. onActivityCreated reads them back
 * and then loads the file, so the WebView is only touched after the view exists. Both arguments
 * are required, and a missing key stops the fragment with an IllegalStateException.
 */
package org.valnoria.mobile.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import kotlinx.android.synthetic.main.license_fragment.*

class LicenseFragment : Fragment() {

    lateinit var assetName: String

    lateinit var libraryName: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.license_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Bind arguments
        bindArguments(arguments!!)

        // Without an attached activity the title is simply left unchanged, but the license still
        // loads.
        activity?.let { it.title = libraryName }

        // Load the url
        aboutWebView.loadUrl(ASSET_URL_PREFIX + assetName)
    }

    private fun bindArguments(bundle: Bundle) {
        if (!bundle.containsKey(ARG_ASSET_NAME)) {
            throw IllegalStateException("Required Bundle value with key 'ARG_ASSET_NAME' was not found for 'assetName'")
        }
        assetName = bundle.getString(ARG_ASSET_NAME)

        if (!bundle.containsKey(ARG_LIBRARY_NAME)) {
            throw IllegalStateException("Required Bundle value with key 'ARG_LIBRARY_NAME' was not found for 'libraryName'")
        }
        libraryName = bundle.getString(ARG_LIBRARY_NAME)
    }

    companion object {

        private const val ARG_ASSET_NAME = "ARG_ASSET_NAME"
        private const val ARG_LIBRARY_NAME = "ARG_LIBRARY_NAME"

        /**
         * This scheme reads from the app's assets folder; for example, "mit_license.txt" loads
         * that file from the assets root.
         */
        private const val ASSET_URL_PREFIX = "file:///android_asset/"

        /**
         * Both values go into the arguments so that bindArguments finds them.
         */
        fun newInstance(assetName: String, libraryName: String): LicenseFragment {
            val fragment = LicenseFragment()
            val args = Bundle()
            args.putString(ARG_ASSET_NAME, assetName)
            args.putString(ARG_LIBRARY_NAME, libraryName)
            fragment.arguments = args
            return fragment
        }
    }
}
