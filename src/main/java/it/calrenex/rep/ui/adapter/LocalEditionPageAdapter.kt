/*
 * Builds one ViewPager page per local-edition Article, showing its category tag, plain-text
 * headline and author, an optional picture and a bottom bar of comment, share and save controls. A
 * tap on the page goes to listener, while the save and share callbacks are handed to
 * RitArticlesHelper.manageBottomBar together with the service and the current Parse user. The page
 * view doubles as the key object, matched by identity and removed in destroyItem.
 */
package it.calrenex.rep.ui.adapter

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.parse.ParseUser

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.ui.widget.RepTextView

class LocalEditionPageAdapter(val context: Context, val service: Service, val listLocalEdition: List<Article>, val listener: (article: Article) -> Unit, val listenerSave: (article: Article) -> Unit, val listenerShare: (article: Article) -> Unit) : PagerAdapter() {

    var layoutInflater: LayoutInflater

    init {
        layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getCount(): Int {
        return listLocalEdition.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {


        // attachToRoot is false so the container only supplies layout params; the page is added to
        // the pager at the end through addView.
        val view = layoutInflater.inflate(R.layout.fragment_local_edition_page_cell, container, false)

        val article = listLocalEdition.get(position)

        // Removes every "rep-" occurrence from the category, e.g. "rep-sport" becomes "sport"; a
        // null category passes null to setText.
        view.findViewById<RepTextView>(R.id.tagLocalEdition).setText(article.category?.replace("rep-", ""))
        // Html.fromHtml turns the headline's tags and entities into plain text before display.
        view.findViewById<RepTextView>(R.id.title).setText(Html.fromHtml(article.headline).toString())
        article.author?.let { view.findViewById<RepTextView>(R.id.author).setText(Html.fromHtml(it).toString()) }
        // Visibility is read back from the view's text, so both a null author and one whose HTML
        // yields empty text hide the field.
        view.findViewById<RepTextView>(R.id.author).visibility = if (TextUtils.isEmpty(view.findViewById<RepTextView>(R.id.author).text)) View.GONE else View.VISIBLE
        // With no image URL the picture keeps the visibility set in the layout.
        if (!TextUtils.isEmpty(article.imageUrl)) {
            view.findViewById<ImageView>(R.id.picture).visibility = View.VISIBLE
            RepApplication.glideApp
                    ?.load(article.imageUrl)?.into(view.findViewById<ImageView>(R.id.picture))
        }

        view.setOnClickListener {
            listener(article)
        }

        val commentArticle = view.findViewById<RepTextView>(R.id.textCommentArticle)
        val shareCountArticle = view.findViewById<RepTextView>(R.id.textShareCountArticle)
        val buttonSaveArticle = view.findViewById<RepTextView>(R.id.buttonSaveArticle)
        // ParseUser.getCurrentUser() gives null when nobody is logged in, so the helper receives
        // either the logged-in user or null.
        RitArticlesHelper.manageBottomBar(context, service, commentArticle, shareCountArticle, buttonSaveArticle, null, null,
                listenerShare, listenerSave, listenerShare, article, ParseUser.getCurrentUser())
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {

        container.removeView(`object` as View)
    }
}
