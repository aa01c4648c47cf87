/*
 * Html.TagHandler that renders list items as plain text, prefixing each with a newline, a tab and
 * either a bullet or a running number.
 */
package it.calrenex.rep.text

import android.text.Editable
import android.text.Html
import org.xml.sax.XMLReader

class RepTagHandler : Html.TagHandler {
    /**
     * Holds the last ul or ol tag seen, opening or closing; any value but "ul" gives numbered
     * items.
     */
    var parent: String? = null
    /**
     * Flips on every li tag, so the prefix is written at the opening tag and the closing tag only
     * resets the flag.
     */
    var first = true
    var index = 1

    override fun handleTag(
        opening: Boolean,
        tag: String,
        output: Editable,
        xmlReader: XMLReader?
    ) {
        if (tag == "ul") {
            parent = "ul"
        } else if (tag == "ol") {
            parent = "ol"
            // Numbering restarts at 1 for each opened ol; two items give "\n\t1.  " then "\n\t2.
            // ".
            if (opening) index = 1
        }

        if (tag == "li") {
            if (parent == "ul") {
                if (first) {
                    output.append("\n\t•  ")
                    first = false
                } else {
                    first = true
                }
            } else {
                if (first) {
                    output.append("\n\t$index.  ")
                    first = false
                    index++
                } else {
                    first = true
                }
            }
        }
    }
}
