/*
 * Image view that forces a square size: after normal measurement it copies either the measured
 * width or the measured height into both sides. The styleable measureSide attribute, read once
 * during construction, picks the side, and the default WIDTH keeps the width.
 */
package org.valnoria.mobile.about.widget

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import org.valnoria.mobile.about.R

class SquareImageView : ImageView {

    private var measureSide: Int = 0

    constructor(context: Context) : super(context) {
        init(context, null, 0, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs, 0, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs, defStyleAttr, 0)
    }

    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(context, attrs, defStyleAttr, defStyleRes)
    }

    /**
     * Every constructor routes its arguments here, so XML attributes, the theme's default style
     * and the default style resource can all set measureSide.
     */
    private fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        val typedArray = context.theme
                .obtainStyledAttributes(attrs, R.styleable.SquareImageView, defStyleAttr, defStyleRes)
        if (typedArray != null) {
            measureSide = typedArray.getInteger(R.styleable.SquareImageView_measureSide, WIDTH)
            typedArray.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var width = measuredWidth
        val height = measuredHeight

        // Use the side chosen by measureSide for both dimensions
        if (measureSide != WIDTH) {
            width = height
        }
        setMeasuredDimension(width, width)
    }

    companion object {
        private const val WIDTH = 0
    }
}
