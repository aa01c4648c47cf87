package it.calrenex.rep.model.newsfeed

import android.text.SpannableStringBuilder
import android.text.Spanned
import it.calrenex.rep.text.RepHtml
import it.calrenex.rep.text.style.RepQuoteSpan

/**
 * Rappresenta il content degli elementi di una news del feed di tipo testo HTML.
 */
class HtmlTextContent(val contentToParse: String) : EmbeddedContent() {
    fun getHtmlTextContent(textLinkColor: Int): Spanned {
        val html = RepHtml.fromHtml(contentToParse, textLinkColor, true)
        // Quote span replacement runs only when the parsed result is a SpannableStringBuilder. Any
        // other Spanned is returned unchanged.
        return if (html is SpannableStringBuilder) {
            RepQuoteSpan.replaceQuoteSpans(html)
        } else {
            html
        }
    }
}
