package it.calrenex.rep.utils

import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable

/**
 * Builds a StateListDrawable from one drawable per state. States without a drawable are left out;
 * the normal drawable is the fallback for any other state.
 */
class StateDrawableBuilder {
    private var normalDrawable: Drawable? = null
    private var selectedDrawable: Drawable? = null
    private var pressedDrawable: Drawable? = null
    private var disabledDrawable: Drawable? = null

    fun setNormalDrawable(drawable: Drawable?) = apply { normalDrawable = drawable }

    fun setSelectedDrawable(drawable: Drawable?) = apply { selectedDrawable = drawable }

    fun setPressedDrawable(drawable: Drawable?) = apply { pressedDrawable = drawable }

    fun setDisabledDrawable(drawable: Drawable?) = apply { disabledDrawable = drawable }

    /**
     * The more specific states are added first, because the first matching entry wins.
     */
    fun build(): StateListDrawable {
        val drawable = StateListDrawable()
        disabledDrawable?.let { drawable.addState(intArrayOf(-android.R.attr.state_enabled), it) }
        pressedDrawable?.let { drawable.addState(intArrayOf(android.R.attr.state_pressed), it) }
        selectedDrawable?.let { drawable.addState(intArrayOf(android.R.attr.state_selected), it) }
        normalDrawable?.let { drawable.addState(intArrayOf(), it) }
        return drawable
    }
}
