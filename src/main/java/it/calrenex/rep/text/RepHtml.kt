package it.calrenex.rep.text

import android.os.Build
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.URLSpan
import it.calrenex.rep.text.style.RepURLSpan

/**
 * Html.fromHtml with the app's links: every link becomes a RepURLSpan in linkColor, which opens it
 * inside the app. A linkColor of -1 keeps the text's own colour. The result is always a
 * SpannableStringBuilder.
 */
object RepHtml {

    /**
     * Lists are written out by RepTagHandler. With paragraphs set, blocks such as paragraphs and
     * quotes stay apart by a blank line, as in an article body; otherwise a line break separates
     * them.
     */
    fun fromHtml(src: String?, linkColor: Int, paragraphs: Boolean = false): Spanned {
        return fromHtml(src ?: "", null, RepTagHandler(), linkColor, paragraphs)
    }

    fun fromHtml(src: String, imageGetter: Html.ImageGetter?, tagHandler: Html.TagHandler?, linkColor: Int): Spanned {
        return fromHtml(src, imageGetter, tagHandler, linkColor, false)
    }

    @Suppress("DEPRECATION")
    private fun fromHtml(src: String, imageGetter: Html.ImageGetter?, tagHandler: Html.TagHandler?, linkColor: Int, paragraphs: Boolean): Spanned {
        val html = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(src, if (paragraphs) Html.FROM_HTML_MODE_LEGACY else Html.FROM_HTML_MODE_COMPACT, imageGetter, tagHandler)
        } else {
            Html.fromHtml(src, imageGetter, tagHandler)
        }
        val result = SpannableStringBuilder(html)
        result.getSpans(0, result.length, URLSpan::class.java).forEach {
            val start = result.getSpanStart(it)
            val end = result.getSpanEnd(it)
            val flags = result.getSpanFlags(it)
            result.removeSpan(it)
            result.setSpan(RepURLSpan(it.url, linkColor), start, end, flags)
        }
        return result
    }
}
