package it.calrenex.rep.ui.fragment

import android.view.View

/**
 * Gives the article listeners and availability callbacks the view, the fragment and the content
 * url of the load they belong to.
 */
internal interface ArticleLoadHolder {
    val view: View
    val fragment: ArticleFragment
    val contentUrl: String
}
