/*
 * Supplies a ViewPager with one page per article, each page inflated on demand, filled from the
 * article and added to the pager's container. The page view itself is the key object.
 * instantiateItem returns it, isViewFromObject matches it and destroyItem removes it, so these
 * three must stay in step. Taps go to the constructor listener.
 */
package it.calrenex.rep.ui.adapter

import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.ui.widget.RepTextView

class AudioVideoListPagerAdapter(private val articleList: List<Article>, val listener: (Article, Int, View) -> Unit): PagerAdapter() {
    override fun getCount(): Int {
        return articleList.size
    }

    override fun isViewFromObject(view : View, obj: Any): Boolean {
        return view == obj
    }

    override fun instantiateItem(parent: ViewGroup, position: Int): Any {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.fragment_audiovideo_rep_page_cell, parent, false)
        val article = articleList[position]
        // Html.fromHtml parses markup in the headline, and toString drops the styling, leaving
        // plain text.
        itemView.findViewById<RepTextView>(R.id.title).text = Html.fromHtml(article.headline).toString()
        if (AudioVideoListAdapter.checkIsVideo(article)) {
            itemView.findViewById<ImageView>(R.id.typeIcon).setImageResource(R.drawable.contenuto_video)
            itemView.findViewById<RepTextView>(R.id.type).text = RepApplication.instance.getString(R.string.video_content_label)
        } else {
            itemView.findViewById<ImageView>(R.id.typeIcon).setImageResource(R.drawable.contenuto_audio)
            itemView.findViewById<RepTextView>(R.id.type).text = RepApplication.instance.getString(R.string.audio_content_label)
        }
        // Every page hides the content container and forces the picture visible, whatever the
        // layout's defaults are.
        itemView.findViewById<LinearLayout>(R.id.contentContainer).visibility = View.GONE
        itemView.findViewById<ImageView>(R.id.picture).visibility = View.VISIBLE;
        // An empty or null URL skips the load and sets the fallback drawable directly. A failed
        // load shows the same drawable through error().
        if (!TextUtils.isEmpty(article.imageUrl)) {
            RepApplication.glideApp.load(article.imageUrl).error(R.drawable.toolbar_rep_ext).into(itemView.findViewById<ImageView>(R.id.picture))
        } else {
            itemView.findViewById<ImageView>(R.id.picture).setImageResource(R.drawable.toolbar_rep_ext)
        }

        // A PagerAdapter must attach the page itself, because inflate was called with attachToRoot
        // false.
        parent.addView(itemView)
        // The listener always gets -1 as its index rather than the page position, together with
        // the tapped page view.
        itemView.setOnClickListener { listener.invoke(article, -1, itemView) }

        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View);
    }
}
