/*
 * Clicking empties the advContainer layout in the outer view and makes advView invisible, so it
 * stays hidden but still keeps its space in the layout.
 */
package it.calrenex.rep.ui.fragment

import android.content.Context
import android.view.View
import android.widget.RelativeLayout

import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.Content

internal class AdvCloseListener(val context: Context, val content: Content, val outer: ArticleContentLambda) : View.OnClickListener{
    override fun onClick(view: View) {
        outer.view.findViewById<RelativeLayout>(R.id.advContainer).removeAllViews()
        outer.view.findViewById<RelativeLayout>(R.id.advView).visibility = View.INVISIBLE
    }
}
