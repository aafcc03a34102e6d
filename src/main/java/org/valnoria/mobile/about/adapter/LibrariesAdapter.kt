package org.valnoria.mobile.about.adapter

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.library_card.view.copyright
import kotlinx.android.synthetic.main.library_card.view.libraryName
import kotlinx.android.synthetic.main.library_card.view.licenseName
import org.valnoria.mobile.about.Library
import org.valnoria.mobile.about.R

class LibrariesAdapter(private val resources: Resources, private val libraries: List<Library>) :
    RecyclerView.Adapter<LibraryViewHolder>(), LibraryViewHolder.OnClickListener {

    private var onLibraryClickListener: OnLibraryClickListener? = null

    private var focused: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LibraryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.library_card, parent, false)
        val holder = LibraryViewHolder(view)
        holder.setOnClickListener(this)
        return holder
    }

    override fun onBindViewHolder(holder: LibraryViewHolder, position: Int) {
        val library = libraries[position]
        holder.itemView.libraryName.text = library.name
        holder.itemView.copyright.text = library.copyright

        // getString doesn't return null, so licenseName is used only when license is null; if both
        // are missing, the field shows empty.
        val licenseName: String? = library.license?.let { license ->
            resources.getString(license.nameId)
        } ?: library.licenseName

        holder.itemView.licenseName.text = licenseName

        // Only row 0 takes focus, and only on its first bind by this adapter.
        if (position == 0 && !focused) {
            holder.itemView.requestFocus()
            focused = true
        }
    }

    interface OnLibraryClickListener {
        fun onLibraryClick(library: Library)
    }

    override fun getItemCount(): Int {
        return libraries.size
    }

    override fun onClick(holder: LibraryViewHolder) {
        // Skips clicks while the row has no adapter position, such as during removal animations.
        holder.adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.also { position ->
            onLibraryClickListener?.onLibraryClick(libraries[position])
        }
    }

    fun setOnLibraryClickListener(onLibraryClickListener: OnLibraryClickListener) {
        this.onLibraryClickListener = onLibraryClickListener
    }
}
