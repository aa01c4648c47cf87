/*
 * Click handler that closes the ad overlay before its timer ends. It empties the ad container,
 * hides the overlay and restores the system UI flags passed in, which is the same teardown the
 * delayed task in ArticleLoadAdvListener performs.
 */
package it.calrenex.rep.ui.fragment

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.Content

internal class ArticleLoadCloseClickListener (
    private val decorView: View?,
    private val visibility: Int?,
    private val hasEmbeds: Boolean,
    private val fotoEmbeds: Int,
    private val videoEmbeds: Int,
    private val context: Context,
    private val content: Content,
    private val holder: ArticleLoadHolder
) :View.OnClickListener {

    override fun onClick(it: View) {
        holder.view.findViewById<RelativeLayout>(R.id.advContainer).removeAllViews()
        holder.view.findViewById<RelativeLayout>(R.id.advView).visibility=View.INVISIBLE
        decorView?.systemUiVisibility=
            visibility!!
    }
}
