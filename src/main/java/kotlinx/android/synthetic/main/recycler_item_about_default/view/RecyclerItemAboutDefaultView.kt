package kotlinx.android.synthetic.main.recycler_item_about_default.view

import android.view.View
import android.widget.TextView
import org.valnoria.mobile.about.R

// Views of recycler_item_about_default, looked up by id below the given view.

val View.aboutTitleText: TextView
    get() = findViewById(R.id.aboutTitleText)

val View.aboutSubtitleText: TextView
    get() = findViewById(R.id.aboutSubtitleText)
