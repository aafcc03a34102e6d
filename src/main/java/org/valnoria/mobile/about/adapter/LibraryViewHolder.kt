/*
 * Forwards clicks on the libraryCard view inside each item to a single OnClickListener, passing
 * the holder so the adapter can find the row.
 */
package org.valnoria.mobile.about.adapter

import android.view.View
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import org.valnoria.mobile.about.R

class LibraryViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

    private var onClickListener: OnClickListener? = null

    init {
        // The layout must contain a CardView with id libraryCard, and taps on the item outside
        // that card aren't reported.
        itemView.findViewById<CardView>(R.id.libraryCard).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        onClickListener?.onClick(this)
    }

    fun setOnClickListener(onClickListener: OnClickListener?) {
        this.onClickListener = onClickListener
    }

    interface OnClickListener {
        fun onClick(holder: LibraryViewHolder)
    }
}
