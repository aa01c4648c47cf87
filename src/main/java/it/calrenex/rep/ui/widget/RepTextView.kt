/*
 * A TextView that scales its base pixel size by the app-wide text scale, applying it at once in
 * every constructor and again on every one-second poll of RepApplication.instance.textScale while
 * attached. originalTextSize holds the unscaled size, and setScaledText sets originalTextSize *
 * fontScale in pixels. For example, a 30px base at scale 1.2 shows 36px. Because fontScale is
 * reassigned on each poll even when unchanged, any size set from outside is replaced within a
 * second by the scaled base. The exception is refresh, which adopts the current size as the new
 * base.
 */
package it.calrenex.rep.ui.widget

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import it.calrenex.rep.RepApplication

class RepTextView : AppCompatTextView {

    private var mContext: Context? = null

    var originalTextSize = 1f

    /**
     * The initial value is read before the constructor bodies run, so setScaledText there already
     * uses the app's current scale.
     */
    var fontScale: Float = RepApplication.instance.textScale
        set(value) {
            field = value
            setScaledText()
            invalidate()
        }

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
        setScaledText()
        setupListener()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mContext = context
        originalTextSize = this.textSize
        setScaledText()
        setupListener()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        mContext = context
        originalTextSize = this.textSize
        setScaledText()
        setupListener()
    }

    fun setupListener() {
        // Clears pending runs first, so only one polling chain exists per view.
        textSizeListenerHandler.removeCallbacks(textSizeListenerRunnable)
        performTextSizeAction()
    }

    fun setScaledText() {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize * fontScale)
    }

    fun performTextSizeAction() {
        textSizeListenerHandler.postDelayed(textSizeListenerRunnable, 1000L)
    }

    fun refresh() {
        // Reads the view's current pixel size, whatever its origin, as the new base before scaling
        // it.
        originalTextSize = this.textSize
        setScaledText()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        setupListener()
    }

    override fun onDetachedFromWindow() {
        // Polling stops on detach and restarts on the next attach.
        textSizeListenerHandler.removeCallbacks(textSizeListenerRunnable)
        super.onDetachedFromWindow()
    }

    /**
     * TextView's linksClickable under the name the callers use. The setter gets its own JVM name
     * because setLinksClickable is TextView's.
     */
    var isLinksClickable: Boolean
        get() = linksClickable
        @JvmName("setIsLinksClickable") set(value) {
            linksClickable = value
        }
}
