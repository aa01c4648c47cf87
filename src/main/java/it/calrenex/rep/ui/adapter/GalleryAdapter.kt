/*
 * Feeds a ViewPager with one image page per media entry, loading each picture through the
 * application's Glide instance and sending the tapped entry to callback. Each page's root view is
 * itself the key object that instantiateItem returns. That is why isViewFromObject compares by
 * identity and destroyItem only has to remove it from the container.
 */
package it.calrenex.rep.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.newsfeed.NewsItem
import it.calrenex.rep.utils.Utils

class GalleryAdapter(val context: Context, val media: MutableList<NewsItem.NewsMedia>, val fullScreen: Boolean, val callback: (NewsItem.NewsMedia) -> Unit) : PagerAdapter() {

    internal var mListWidth: Int = 0
    internal var mImageHeight: Int = 0

    init {
        this.mListWidth = Utils.getDisplaySize(context).x
        // In list mode the height keeps a 4:3 ratio, e.g. a 1080 px wide display gives 1080 * 3 /
        // 4 = 810; in full screen it takes the whole display height.
        this.mImageHeight = if (fullScreen) Utils.getDisplaySize(context).y else mListWidth * 3 / 4

    }

    fun setItems(pItems: List<NewsItem.NewsMedia>) {
        // This refills the very list instance the adapter was built with, so the caller's list
        // changes too; notifyDataSetChanged then makes the pager re-read getCount.
        media.clear()
        media.addAll(pItems)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return media.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {

        container.removeView(`object` as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val medium = media[position]
        val view = LayoutInflater.from(context).inflate(R.layout.entry_image_large, null)
        view.findViewById<ImageView>(R.id.imgLarge).setOnClickListener { callback(medium) }
        view.findViewById<ImageView>(R.id.imgLarge).scaleType = if (fullScreen)
            ImageView.ScaleType.FIT_CENTER
        else
            ImageView.ScaleType.CENTER_CROP
        RepApplication.Companion.glideApp?.load(medium.image)
                ?.into(view.findViewById<ImageView>(R.id.imgLarge))
        container.addView(view)
        return view
    }


}
