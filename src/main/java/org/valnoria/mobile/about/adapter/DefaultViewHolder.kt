/*
 * Makes the whole row clickable and forwards each click, with the holder itself, to a single
 * OnClicksListener, so the adapter can read the row's current position.
 */
package org.valnoria.mobile.about.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class DefaultViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

    private var onClicksListener: OnClicksListener? = null

    init {
        itemView.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        onClicksListener?.onClick(this)
    }

    fun setOnClicksListener(onClicksListener: OnClicksListener?) {
        this.onClicksListener = onClicksListener
    }

    interface OnClicksListener {
        fun onClick(holder: DefaultViewHolder)
    }
}
