package it.calrenex.rep.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatRatingBar

/**
 * Shows the average vote of an article as stars through rating. The stars cannot be dragged: a
 * tap anywhere on the view calls the listener set with setOnRatingClick, which opens the vote.
 */
class RepRatingView : AppCompatRatingBar {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        setIsIndicator(true)
    }

    fun setOnRatingClick(listener: () -> Unit) {
        setOnClickListener { listener() }
    }

    /**
     * An indicator bar ignores touches, so the tap is turned into a click here.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) performClick()
        return true
    }
}
