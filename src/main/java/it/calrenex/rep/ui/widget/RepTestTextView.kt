/*
 * A TextView that multiplies its base size by the app-wide text scale, polling
 * RepApplication.instance.textScale once a second on a Handler while attached. Each run assigns
 * fontScale, whose setter applies originalTextSize * scale in pixels, and then reschedules itself.
 * The constructors do not apply the scale, so it first takes effect after one second.
 * originalTextSize is captured at construction and updated only when a size is set in sp. Pixel
 * sets, including the setter's own, leave it alone, so the scale does not compound.
 */
package it.calrenex.rep.ui.widget

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import it.calrenex.rep.RepApplication

class RepTestTextView : AppCompatTextView {

    private var mContext: Context? = null

    var originalTextSize = 1f

    var fontScale: Float = RepApplication.instance.textScale
        set(value) {
            field = value
            setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize * value)
            invalidate()
        }

    /**
     * The no-argument Handler posts to the looper of the thread that constructs the view.
     */
    val textSizeListenerHandler = Handler()
    // Riallinea la scala del testo a quella dell'applicazione ogni secondo
    val textSizeListenerRunnable = object : Runnable {
        override fun run() {
            fontScale = RepApplication.instance.textScale
            performTextSizeAction()
        }
    }

    constructor(context: Context) : super(context) {
        mContext = context
        originalTextSize = this.textSize
        setupListener()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mContext = context
        originalTextSize = this.textSize
        setupListener()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        mContext = context
        originalTextSize = this.textSize
        setupListener()
    }

    fun setupListener() {
        // Pending runs are removed before posting, so attaching again starts no second polling
        // chain.
        textSizeListenerHandler.removeCallbacks(textSizeListenerRunnable)
        performTextSizeAction()
    }

    fun performTextSizeAction() {
        textSizeListenerHandler.postDelayed(textSizeListenerRunnable, 1000L)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        setupListener()
    }

    override fun onDetachedFromWindow() {
        // Stops the polling chain, so no runs happen while the view is detached.
        textSizeListenerHandler.removeCallbacks(textSizeListenerRunnable)
        super.onDetachedFromWindow()
    }

    override fun setTextSize(unit: Int, size: Float) {
        super.setTextSize(unit, size)
        // Only sp sizes become the new base; for example, 16sp at density 2 stores 32px, and a
        // scale of 1.25 then shows 40px.
        if (unit == TypedValue.COMPLEX_UNIT_SP) {
            originalTextSize = textSize
        }
    }
}
