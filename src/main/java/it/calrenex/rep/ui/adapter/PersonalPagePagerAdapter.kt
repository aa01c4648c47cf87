/*
 * Supplies the article cards of one horizontal pager row. In instantiateItem each card view is
 * inflated, filled and added to the container. That view itself is returned as the page key, which
 * is why isViewFromObject compares the two and destroyItem removes it. Tapping a card passes its
 * article to the listener.
 */
package it.calrenex.rep.ui.adapter

import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.newsfeed.Article
import kotlinx.android.synthetic.main.fragment_personal_page_cell.view.*

class PersonalPagePagerAdapter(private val articleList: List<Article>, val listener: (item: Article) -> Unit) :  PagerAdapter() {
    override fun getCount() = articleList.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

    override fun instantiateItem(parent: ViewGroup, position: Int): Any {

        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.fragment_personal_page_cell, parent, false)

        val article = articleList[position]


        // Converting from HTML and back to a String keeps only the plain text of the headline.
        view.title.text = Html.fromHtml(article.headline).toString()

        article.author?.let {
            view.author.text = Html.fromHtml(it).toString()
        }

        // Visibility follows the text left after the optional set: with a null author, the text is
        // whatever the layout holds.
        view.author.visibility = if(TextUtils.isEmpty(view.author.text)) View.GONE else View.VISIBLE

        // Without an image URL, the picture keeps its layout visibility; otherwise Glide loads it
        // asynchronously.
        if (!TextUtils.isEmpty(article.imageUrl)) {
            view.picture.visibility = View.VISIBLE
            RepApplication.glideApp.load(article.imageUrl).into(view.picture)
        }

        // The page must be added to the container here, since the pager does not add it itself.
        parent.addView(view)

        view.setOnClickListener {

            listener(article)
        }


        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }


}
