/*
 * Builds a standalone embed view for a related article from the rit_article_embed layout. Title,
 * author and category come from a NewsItem.Related, with their HTML converted to plain text. The
 * view is inflated without a parent, so the caller must attach it. A null related item yields
 * null.
 */
package it.calrenex.rep.utils

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.NewsItem
import it.calrenex.rep.ui.widget.RepTextView

import java.text.SimpleDateFormat
import java.util.Locale

class RitEmbedComposerUtils {
    companion object {
        private val formatDate = SimpleDateFormat("dd/MM/yyy", Locale.ITALIAN)

        fun composeRitEmbed(context: Context, related: NewsItem.Related?): View?{
            if (related != null){
                val view = LayoutInflater.from(context).inflate(R.layout.rit_article_embed, null)
                // Html.fromHtml followed by toString strips markup and decodes entities; for
                // example, "&amp;" becomes "&".
                view.findViewById<RepTextView>(R.id.title).text= Html.fromHtml(related.title).toString()

                // A null author or category leaves the layout's default text in place.
                if (related.author != null)
                    view.findViewById<RepTextView>(R.id.author).text= Html.fromHtml(related.author).toString()
                if (related.primaryCategory != null)
                    view.findViewById<RepTextView>(R.id.tagValue).text= Html.fromHtml(related.primaryCategory).toString()

                // Summary and logo both start hidden, and only the logo is shown again below, for
                // "Content" items.
                view.findViewById<RepTextView>(R.id.summary).visibility = View.GONE

                view.findViewById<ImageView>(R.id.imageLogoRep).visibility = View.GONE

                // Own content gets the highlighted kickers and the logo
                if (!TextUtils.isEmpty(related.ctype)){
                    // Any ctype other than "Content" keeps the layout's default kicker colors and
                    // the hidden logo.
                    when(related.ctype!!){
                        "Content" ->{
                            view.findViewById<View>(R.id.topKicker).setBackgroundResource(R.color.rep_right_color)
                            view.findViewById<View>(R.id.bottomKicker).setBackgroundResource(R.color.rep_right_color)
                            view.findViewById<ImageView>(R.id.imageLogoRep).visibility = View.VISIBLE
                        }
                    }
                }
                return view
            }

            return null
        }
    }
}
