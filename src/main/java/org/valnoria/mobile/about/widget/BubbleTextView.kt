/*
 * Shows a text bubble with an optional delete icon and reports taps as the attached item. Tapping
 * the bubble calls onClickListener and tapping the icon calls onDeleteListener, but only while
 * item is non-null. The click handlers read item and the listeners when the tap happens, so all
 * three can be set after construction.
 */
package org.valnoria.mobile.about.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.valnoria.mobile.about.R

class BubbleTextView<T> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    var item: T? = null
) : FrameLayout(context, attrs, defStyleAttr) {

    private val bubbleLayout by lazy { findViewById<ViewGroup>(R.id.bubbleLayout) }
    private val bubbleDeleteImageView by lazy { findViewById<ImageView>(R.id.bubbleDeleteImageView) }
    private val bubbleTextView by lazy { findViewById<TextView>(R.id.bubbleTextView) }

    var onClickListener: (T) -> Unit = {}
    var onDeleteListener: (T) -> Unit = {}

    val text: String
        get() = bubbleTextView.text.toString()

    /**
     * The layout must be inflated before the first use of the lazy views, because each lazy lookup
     * keeps whatever it finds the first time.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.bubble_textview, this, true)
        bubbleLayout.setOnClickListener { item?.let { onClickListener(it) } }
        bubbleDeleteImageView.setOnClickListener { item?.let { onDeleteListener(it) } }
    }

    fun setText(text: CharSequence) {
        bubbleTextView.text = text
    }

    fun setDeleteVisible(visible: Boolean) {
        bubbleDeleteImageView.visibility = if (visible) VISIBLE else GONE
    }
}
