package kotlinx.android.synthetic.main.license_fragment

import android.webkit.WebView
import androidx.fragment.app.Fragment
import org.valnoria.mobile.about.R

// Views of license_fragment, looked up by id in the fragment's view.

val Fragment.aboutWebView: WebView
    get() = view!!.findViewById(R.id.aboutWebView)
