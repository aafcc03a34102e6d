/*
 * Shows a fixed three-row about list of terms, privacy and acknowledgements, where each row's
 * content comes from position constants rather than from a data list. Each row's DefaultViewHolder
 * reports clicks back to this adapter. The adapter turns the clicked position into a call on the
 * single OnAboutClickListener registered through setOnAboutClickListener. The first row asks for
 * focus once per adapter.
 */
package org.valnoria.mobile.about.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.recycler_item_about_default.view.aboutSubtitleText
import kotlinx.android.synthetic.main.recycler_item_about_default.view.aboutTitleText
import org.valnoria.mobile.about.Privacy
import org.valnoria.mobile.about.R
import org.valnoria.mobile.about.Terms

class AboutAdapter(private val terms: Terms, private val privacy: Privacy) :
    RecyclerView.Adapter<DefaultViewHolder>(), DefaultViewHolder.OnClicksListener {

    /**
     * Set after the first bind of row 0, so later rebinds, such as after scrolling back, don't
     * pull focus again.
     */
    private var focused: Boolean = false
    private var onAboutClickListener: OnAboutClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DefaultViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.recycler_item_about_default, parent, false)
        val holder = DefaultViewHolder(view)
        holder.setOnClicksListener(this)
        return holder
    }

    override fun onBindViewHolder(holder: DefaultViewHolder, position: Int) {
        val titleId: Int
        // Stays null for acknowledgements, which clears any subtitle left on a recycled holder
        // when it is set below.
        var subtitle: String? = null
        when (position) {
            TERMS_POSITION -> {
                titleId = R.string.about_terms_of_use
                subtitle = holder.itemView.context.getString(R.string.about_updated, terms.updated)
            }
            PRIVACY_POSITION -> {
                titleId = R.string.about_privacy_policy
                subtitle = holder.itemView.context.getString(R.string.about_updated, privacy.updated)
            }
            ACKNOWLEDGEMENTS_POSITION -> {
                titleId = R.string.about_acknowledgements
            }
            else -> {
                // Reached only if ITEM_COUNT grows without a matching branch, since bound
                // positions run from 0 to ITEM_COUNT - 1.
                throw IllegalStateException("Invalid position: $position")
            }
        }

        holder.itemView.aboutTitleText.setText(titleId)
        holder.itemView.aboutSubtitleText.text = subtitle

        if (position == 0 && !focused) {
            holder.itemView.requestFocus()
            focused = true
        }
    }

    interface OnAboutClickListener {
        fun onTermsClick(terms: Terms)

        fun onPrivacyClick(privacy: Privacy)

        fun onAcknowledgementsClick()
    }

    override fun onClick(holder: DefaultViewHolder) {
        // While a row is being removed or laid out, adapterPosition is RecyclerView.NO_POSITION
        // (-1), which matches no branch, so the click is dropped; with no listener set, clicks are
        // ignored as well.
        when (holder.adapterPosition) {
            TERMS_POSITION -> onAboutClickListener?.onTermsClick(terms)
            PRIVACY_POSITION -> onAboutClickListener?.onPrivacyClick(privacy)
            ACKNOWLEDGEMENTS_POSITION -> onAboutClickListener?.onAcknowledgementsClick()
        }
    }

    fun setOnAboutClickListener(onAboutClickListener: OnAboutClickListener) {
        this.onAboutClickListener = onAboutClickListener
    }

    override fun getItemCount(): Int = ITEM_COUNT

    companion object {
        private const val ITEM_COUNT = 3
        private const val TERMS_POSITION = 0
        private const val PRIVACY_POSITION = 1
        private const val ACKNOWLEDGEMENTS_POSITION = 2
    }
}
