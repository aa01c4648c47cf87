package it.calrenex.rep.utils

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

/**
 * TypefaceSpan that applies a loaded [Typeface] (e.g. from ResourcesCompat.getFont) instead of a
 * family name, and the text color when one is given. A null typeface keeps the current one.
 */
class CustomTypefaceSpan(family: String, private val customTypeface: Typeface?, private val color: Int? = null) : TypefaceSpan(family) {

    override fun updateDrawState(ds: TextPaint) {
        applyTypeface(ds)
        color?.let { ds.color = it }
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyTypeface(paint)
    }

    private fun applyTypeface(paint: Paint) {
        customTypeface?.let { paint.typeface = it }
    }
}
