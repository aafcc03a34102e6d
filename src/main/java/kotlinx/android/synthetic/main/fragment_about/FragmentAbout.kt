package kotlinx.android.synthetic.main.fragment_about

import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.valnoria.mobile.about.R

// Views of fragment_about, looked up by id in the fragment's view.

val Fragment.aboutLogo: ImageView
    get() = view!!.findViewById(R.id.aboutLogo)

val Fragment.aboutCopyright: TextView
    get() = view!!.findViewById(R.id.aboutCopyright)
