package it.calrenex.rep.text

import android.content.Context
import android.text.Html
import androidx.annotation.ColorRes
import androidx.appcompat.content.res.AppCompatResources
import it.calrenex.rep.R
import it.calrenex.rep.utils.Utils
import org.jsoup.Jsoup

class RitStyleHelper {

    companion object {
        val DP16 = Utils.dpToPx(16)
        val DP4 = Utils.dpToPx(4)

        fun formatHtml(context: Context, it: String, repContent: Boolean, @ColorRes forceColorId: Int = R.color.default_link_color): CharSequence {
            val ritStyleColor = context.getString(forceColorId)

            var formatString = it.replace("<em class=\"author\">", "<br><small><font color=\"#999999\">", true)
                    .replace("</em>", "</font></small><br>", true)

            if (!repContent) {
                // Jsoup.parse wraps the fragment in a full html/head/body document, which is why a
                // trailing "<br>\n</body>" is stripped further down.
                val doc = Jsoup.parse(formatString)
                doc.select("a").forEach { link ->
                    val href = link.attr("href")
                    if (href.startsWith("https://rep.", false)) {
                        val content = link.text()
                        // Link text "Politica Roma" becomes a red bold " • Politica " followed by
                        // a gray "Roma "; the href prefix check is case-sensitive.
                        val split = content.split(" ")
                        link.html("")
                        split.forEachIndexed { index, s ->
                            if (index == 0) {
                                link.append("<font color=\"${context.getString(R.color.red)}\"><strong> • $s </strong></font>")
                            } else {
                                link.append("<font color=\"${context.getString(R.color.default_text_gray_color)}\">$s </font>")
                            }
                        }
                    }
                }

                formatString = doc.html()
            }

            // This runs after the link rewrite, so the strong tags added to links are also turned
            // into fonts with the link color.
            formatString = formatString.replace("<em>", "<font>", false)
                    .replace("<strong>", "<font color=\"$ritStyleColor\">", true)
                    .replace("</strong>", "</font>", true)
                    .replace("<br></a>", "</a>", false)
                    .replace("<br><a>", "<a>", false)

                    .replace("<br>\n</body>", "</body>", false)

            // Every img source, whatever its value, is drawn as the same logo bounded to 16dp by
            // 4dp.
            return RepHtml.fromHtml(formatString, Html.ImageGetter { source ->
                val d = AppCompatResources.getDrawable(context, R.drawable.rep_logo_rit_feed)
                d?.setBounds(0, 0, DP16, DP4)
                d
            }, null, -1)
        }
    }
}
