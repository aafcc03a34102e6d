/*
 * Loads the URL given in EXTRA_URL into the layout's WebView. If the extra is absent,
 * requireNotNull throws IllegalArgumentException during onCreate.
 */
package org.valnoria.mobile.about

import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

class AboutTvWebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_tv_web_view)
        val url = requireNotNull(intent.getStringExtra(EXTRA_URL)) { "EXTRA_URL must not be null" }
        findViewById<WebView>(R.id.about_web_view).apply {
            loadUrl(url)
        }
    }

    companion object {
        const val EXTRA_URL = "EXTRA_URL"
    }
}
