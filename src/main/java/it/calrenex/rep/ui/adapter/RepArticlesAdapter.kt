/*
 * Binds news-feed Article items into RecyclerView rows for the rep section, choosing one of three
 * cell layouts per item and leaving any row the base adapter already builds to it.
 * onCreateViewHolder first asks the base adapter for a holder and only makes a gray, cover or
 * normal holder when that holder is an EmptyViewHolder. onBindViewHolder then passes each
 * BaseViewHolder its Article and the click listener. Every bind runs the holder's own clear before
 * filling views, so a recycled row drops the previous item's data. Normal and cover rows finish
 * with composeFeatureView, which rebuilds the row's feature links from the article's title2
 * markup.
 */
package it.calrenex.rep.ui.adapter

import android.content.Context
import android.graphics.Paint
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.adv.model.GoogleMobileAdv
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.newsfeed.NewsItem
import it.calrenex.rep.utils.ContentResolverUtils
import it.calrenex.rep.utils.Utils.Companion.aTagsExtractor
import it.calrenex.rep.utils.Utils.Companion.classExtractor
import it.calrenex.rep.utils.Utils.Companion.convertToCamelCase
import it.calrenex.rep.utils.Utils.Companion.getDisplaySize
import it.calrenex.rep.utils.Utils.Companion.linkExtractor

import kotlinx.android.synthetic.main.rep_article_cell.view.*
import kotlinx.android.synthetic.main.rep_article_feature.view.*

class RepArticlesAdapter(context: Context, val listener: (Article) -> Unit) : BaseArticlesAdapter(context) {

    // Sets the base adapter's ad flags: head, floor and plain rectangle ads are off, and only the
    // rep rectangle is on, tagged with the rep section name.
    init {
        showAdvHead = false
        showAdvFloor = false
        showAdvRectangle = false

        showAdvRectangleRep = true
        advSection = GoogleMobileAdv.Sections.rep.name
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder = super.onCreateViewHolder(parent, viewType)
        if (holder is EmptyViewHolder) {
            // The view type is matched against CategoryLayout ordinals: gray and cover get their
            // own cells, and any other value falls through to the normal cell.
            holder = when (viewType) {
                Article.CategoryLayout.gray.ordinal -> GrayViewHolder(context, createView(R.layout.rep_article_gray_cell))
                Article.CategoryLayout.cover.ordinal -> CoverViewHolder(context, createView(R.layout.rep_article_longread_cell))
                else -> NormalViewHolder(context, createView(R.layout.rep_article_cell))
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BaseViewHolder) {
            // The cast expects every position bound to a BaseViewHolder to hold an Article; other
            // rows go back to the base adapter.
            holder.bind(items[position] as Article, position, listener)
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    open class BaseViewHolder(val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
        open fun bind(item: Article, position: Int, listener: (Article) -> Unit) {
            itemView.run {
                // The subclass's clear runs here, because clear is open and each holder overrides
                // it.
                clear()
                this.title.text = Html.fromHtml(item.headline)
                if (item.isAudio) {
                    // The audio icon goes in the end drawable slot. The else branch removes it so
                    // a recycled row doesn't keep the icon from an audio item.
                    this.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_audio, 0)
                } else {
                    this.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }

                // Reset first so an article with a null author shows a blank field instead of the
                // previous row's author.
                author.text = ""
                item.author?.let {
                    author.text = Html.fromHtml(it)
                }

                tagValue.text = convertToCamelCase(item.tag)
                // Not every cell layout has a summary view
                if (this.summary != null) {
                    // The summary is hidden by default and shown only when the article has one.
                    summary.visibility = View.GONE
                    item.summary?.let {
                        summary.text = Html.fromHtml(it)
                        summary.visibility = View.VISIBLE
                    }
                }
                // A new listener is set on each bind, so a click always reports the item now bound
                // to the row.
                setOnClickListener { listener(item) }
            }
        }

        open fun clear() {
            itemView.title.text = ""
            itemView.author.text = ""
            itemView.tagValue.text = ""
            itemView.summary.text = ""
        }
    }

    inner class NormalViewHolder(context: Context, itemView: View) : BaseViewHolder(context, itemView) {
        override fun bind(item: Article, position: Int, listener: (Article) -> Unit) {
            super.bind(item, position, listener)
            item.category?.let {
                // A category whose lowercase form is in labelToExclude leaves tagTitle blank, as
                // clear left it.
                if (!NewsItem.labelToExclude.contains(it.toLowerCase())) {
                    itemView.tagTitle.text = convertToCamelCase(it)
                }

            }
            if (!TextUtils.isEmpty(item.imageUrl)) {
                itemView.picture.visibility = View.VISIBLE
                val options = RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                // The height is three quarters of the display width, so 1080 px gives 810. The
                // single-value override sets both width and height, so on a 1080 px screen
                // position 15 loads at 1080 and position 16 loads at 540.
                options.run {
                    itemView.picture.layoutParams.height = getDisplaySize(context).x * 3 / 4
                    // Items after position 15 are loaded at half the display width
                    RepApplication.glideApp
                            .load(item.imageUrl)
                            .apply(this)
                            .override(if (position > 15) getDisplaySize(context).x / 2 else getDisplaySize(context).x)
                            .into(itemView.picture)
                }
            }

            composeFeatureView(context, itemView.featuredContainer, item)
        }

        override fun clear() {
            itemView.run {
                tagTitle.text = ""
                // The picture is hidden and its drawable dropped, so when the new item has no
                // imageUrl the row shows no stale image.
                picture.visibility = View.GONE
                picture.setImageDrawable(null)
            }
        }
    }

    class CoverViewHolder(context: Context, itemView: View) : BaseViewHolder(context, itemView) {
        override fun bind(item: Article, position: Int, listener: (Article) -> Unit) {
            super.bind(item, position, listener)
            item.category?.let {
                // Unlike the normal cell, every category is shown here, with no exclusion filter.
                itemView.tagTitle.text = convertToCamelCase(it)
            }
            if (!TextUtils.isEmpty(item.imageUrl)) {
                itemView.picture.visibility = View.VISIBLE
                // The cover image loads without the disk-cache option or size override that the
                // normal cell uses.
                RepApplication.glideApp
                        .load(item.imageUrl).into(itemView.picture)
            }

            composeFeatureView(context, itemView.featuredContainer, item)
        }

        override fun clear() {
            itemView.run {
                tagTitle.text = ""
                picture.visibility = View.GONE
                picture.setImageDrawable(null)
            }
        }

    }

    class GrayViewHolder(context: Context, itemView: View) : BaseViewHolder(context, itemView) {
        /**
         * Gray cells fill only the text fields and the tag title, with no picture or feature rows.
         */
        override fun bind(item: Article, position: Int, listener: (Article) -> Unit) {
            super.bind(item, position, listener)
            item.category?.let {
                itemView.tagTitle.text = convertToCamelCase(it)
            }
        }

        override fun clear() {
            itemView.run {
                tagTitle.text = ""
            }
        }

    }

    companion object {
        // Adds one feature row per <a> tag found in the article's title2
        fun composeFeatureView(context: Context, container: LinearLayout, item: Article) {
            // Old feature rows are removed first so a recycled container doesn't pile them up; a
            // null title2 leaves the container empty.
            container.removeAllViews()
            item.title2?.let {
                aTagsExtractor(it).forEach { feat ->
                    val featView = LayoutInflater.from(context).inflate(R.layout.rep_article_feature, null)
                    // Only the underline bit is cleared; the other paint flags are kept.
                    featView.content.paintFlags = featView.content.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                    val featLink = linkExtractor(feat)

                    // The tag's markup is stripped, leaving plain text in the row.
                    featView.content.text = Html.fromHtml(feat).toString()

                    featView.setOnClickListener {
                        // A feature with no extractable link is shown but does nothing when
                        // tapped.
                        if (featLink != null) {
                            ContentResolverUtils.resolveContentUrl(context, null, featLink)
                        }
                    }

                    // A feature is added only when classExtractor returns a class; if it returns
                    // null, the inflated view is dropped.
                    classExtractor(feat)?.let {
                        try {
                            // Hyphens are removed before the enum lookup, so "learn-more" matches
                            // learnmore. A name with no matching constant makes valueOf throw,
                            // which is caught below.
                            when (Article.FeatureClass.valueOf(it.replace("-", ""))) {
                                Article.FeatureClass.fromrepcomment -> {
                                    featView.featureTitle.visibility = View.VISIBLE
                                    featView.featureTitle.text = context.getString(R.string.feature_rep_comment)
                                    featView.icon.setImageResource(R.drawable.comment)
                                }
                                Article.FeatureClass.fromrepupdate -> {
                                    featView.featureTitle.visibility = View.VISIBLE
                                    featView.featureTitle.text = context.getString(R.string.feature_rep_update)
                                    featView.icon.setImageResource(R.drawable.toolbar_rit)
                                }
                                Article.FeatureClass.learnmore -> {
                                    featView.featureTitle.visibility = View.VISIBLE
                                    featView.featureTitle.text = context.getString(R.string.feature_learn_more)
                                    featView.icon.setImageResource(R.drawable.learn_more)
                                }
                            }
                        } catch (e: Exception) {
                            // On an unknown class, the title and icon are hidden, but the link
                            // text row is still added.
                            featView.featureTitle.visibility = View.GONE
                            featView.icon.visibility = View.GONE
                            e.printStackTrace()
                        }
                        // Each feature with a class is added once, whether or not its class
                        // matched a FeatureClass.
                        container.addView(featView)
                    }
                }
            }
        }
    }
}
