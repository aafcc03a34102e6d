package kotlinx.android.synthetic.main.library_card.view

import android.view.View
import android.widget.TextView
import org.valnoria.mobile.about.R

// Views of library_card, looked up by id below the given view.

val View.libraryName: TextView
    get() = findViewById(R.id.libraryName)

val View.copyright: TextView
    get() = findViewById(R.id.copyright)

val View.licenseName: TextView
    get() = findViewById(R.id.licenseName)
