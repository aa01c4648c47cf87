/*
 * Shows one article as a page cell with its headline, an optional author and an optional picture,
 * and reports taps to listener. getInstance stores the Article as a Serializable in the arguments,
 * and onCreateView reads it back from there. listener is a plain field set apart from getInstance;
 * while it is null, taps do nothing.
 */
package it.calrenex.rep.ui.adapter.page

import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.ui.widget.RepTextView

class SectionPersonalPage : Fragment() {

    var listener: ((Article) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        lateinit var article: Article
        val view = inflater.inflate(R.layout.fragment_personal_page_cell, container, false)
        arguments?.let {
            if (it.containsKey(ARTICLE_KEY)) {
                // This reads back the article stored by getInstance under ARTICLE_KEY.
                article = it.getSerializable(ARTICLE_KEY) as Article
            }
        }
        
        // This strips markup, so "A &amp; B" shows as "A & B".
        view.findViewById<RepTextView>(R.id.title).text = Html.fromHtml(article.headline).toString()
        
        article.author?.also {
            view.findViewById<RepTextView>(R.id.author).text = Html.fromHtml(it).toString()
        }
        
        // The author row is hidden when there is no author or when the author decodes to empty
        // text.
        view.findViewById<RepTextView>(R.id.author).visibility = if (TextUtils.isEmpty(view.findViewById<RepTextView>(R.id.author).text)) View.GONE else View.VISIBLE
        
        // The picture is shown and loaded only when the fragment has a context and imageUrl is
        // non-empty; otherwise it keeps the layout's visibility.
        context?.also { context ->
            if (!TextUtils.isEmpty(article.imageUrl)) {
                view.findViewById<ImageView>(R.id.picture).visibility = View.VISIBLE
                RepApplication.glideApp.load(article.imageUrl).into(view.findViewById<ImageView>(R.id.picture))
            }
        }

        // listener is read at click time, so assigning it after the view is created still takes
        // effect.
        view.setOnClickListener { listener?.invoke(article) }

        return view
    }

    companion object {
        val ARTICLE_KEY = "article_key"

        fun getInstance(article: Article): SectionPersonalPage {
            val fragment = SectionPersonalPage()
            fragment.arguments = Bundle()
            fragment.arguments!!.putSerializable(ARTICLE_KEY, article)
            return fragment
        }
    }
}
