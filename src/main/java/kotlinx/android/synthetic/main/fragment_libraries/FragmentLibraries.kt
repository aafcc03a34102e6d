package kotlinx.android.synthetic.main.fragment_libraries

import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.valnoria.mobile.about.R

// Views of fragment_libraries, looked up by id in the fragment's view.

val Fragment.aboutLibrariesRecyclerView: RecyclerView
    get() = view!!.findViewById(R.id.aboutLibrariesRecyclerView)

val Fragment.aboutEmptyText: TextView
    get() = view!!.findViewById(R.id.aboutEmptyText)
