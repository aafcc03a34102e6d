/*
 * Lists featured apps by name and icon, loading each icon through the Glide RequestManager passed
 * in. setApps replaces the list and redraws every row. The click handler set in onCreateViewHolder
 * looks up the app at the holder's current position when the click happens, so it stays correct
 * after rebinding.
 */
package org.valnoria.mobile.about.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import org.valnoria.mobile.about.FeaturedApp
import org.valnoria.mobile.about.R

class AppListAdapter(val requestManager: RequestManager) : RecyclerView.Adapter<AppListAdapter.AppListViewHolder>() {

    private var onItemClickListener: OnItemClickListener? = null
    private var apps: List<FeaturedApp> = emptyList()

    private var focused: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppListViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.recycler_item_app, parent, false)
        val viewHolder = AppListViewHolder(view)
        view.setOnClickListener {
            // The position is read at click time rather than captured at creation, because the
            // holder is reused for other rows; NO_POSITION means the row is mid-update, so the
            // click is skipped.
            viewHolder.adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.also { position ->
                val app = apps[position]
                onItemClickListener?.onItemClick(app)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: AppListViewHolder, position: Int) {
        val app = apps[position]
        holder.appNameTextView.text = app.name

        // Focus goes to the first row only once, and setApps doesn't reset focused, so a new list
        // doesn't take focus again.
        if (position == 0 && !focused) {
            holder.itemView.requestFocus()
            focused = true
        }

        // fitCenter scales the icon to fit inside the ImageView while keeping its aspect ratio.
        requestManager.load(app.iconUrl)
            .apply(RequestOptions()
                .fitCenter())
            .into(holder.appIconImageView)
    }

    interface OnItemClickListener {
        fun onItemClick(featuredApp: FeaturedApp)
    }

    override fun getItemCount(): Int {
        return apps.size
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) {
        this.onItemClickListener = onItemClickListener
    }

    fun setApps(featuredApps: List<FeaturedApp>) {
        apps = featuredApps
        notifyDataSetChanged()
    }

    class AppListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val appNameTextView: TextView = itemView.findViewById(R.id.appName)
        val appIconImageView: ImageView = itemView.findViewById(R.id.appIcon)
    }
}
