/*
 * Adapts a feed list for a RecyclerView and splices ad rows into it at positions read from remote
 * config. Assigning `items` first runs the `actionsBeforeNewItemsSet` hook, then keeps that
 * ad-free list in `articleItems`, then passes it through `advAddingLogic` and refreshes every row.
 * Remote config arrives asynchronously from `init`. When it lands, and whenever `hasAdv` changes,
 * `articleItems` is reassigned to `items` so that ads are rebuilt from the ad-free list rather
 * than added again. View types are `Article.CategoryLayout` ordinals: date rows and the three ad
 * kinds get their own holders, and every other type gets an empty holder unless a subclass
 * overrides creation.
 */
package it.calrenex.rep.ui.adapter

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import it.calrenex.rep.R
import it.calrenex.rep.adv.model.AdvArticle
import it.calrenex.rep.adv.model.BannerPositions
import it.calrenex.rep.adv.model.GoogleMobileAdv
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.newsfeed.NewsBlock
import it.calrenex.rep.model.newsfeed.NewsZone
import it.calrenex.rep.model.remoteConfig.RemoteConfig
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.ui.widget.RepTextView

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Open, along with its hooks and holders, so subclasses can add view types, change the list before
 * ads go in, or replace the ad placement.
 */
open class BaseArticlesAdapter(val context: Context) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    /**
     * Passed to each `AdvViewHolder` when it is created, so a change only affects holders created
     * afterwards.
     */
    var advSection = GoogleMobileAdv.Sections.rit.name
    var hasAdv = true
        set(value) {
            field = value
            // Rebuilds from `articleItems`, the list without ads, so toggling this flag never
            // stacks duplicate ad rows.
            items = articleItems
        }

    companion object {
        /**
         * Shared by every `DateViewHolder` to render the publication time as hours and minutes.
         */
        val updateDateFormat = SimpleDateFormat("HH:mm",Locale.getDefault())
    }
    /**
     * Holds the list after `actionsBeforeNewItemsSet` but before ad insertion, and is the source
     * every ad rebuild starts from.
     */
    var articleItems : List<Any> = emptyList()

    /**
     * Null until the `init` callback runs; while it is null `advAddingLogic` returns the list
     * without ads.
     */
    internal var remoteConfig : RemoteConfig? = null

    //rectangle
    var showAdvRectangle = true
    /**
     * Uses the same `PageMiddle` position as the regular rectangle but the `pageMiddleRep` unit;
     * if both flags are on, two rectangles are inserted.
     */
    var showAdvRectangleRep = false

    //masthead
    var showAdvHead = true

    //floor
    var showAdvFloor = true

    /**
     * An override replaces the configured index, but the date and livesport shifts are still
     * applied on top of it.
     */
    var advHeadPositionOverride : Int? = null
    var advFloorPositionOverride : Int? = null
    var advRectanglePositionOverride : Int? = null

    /**
     * Returns a mutable copy. It is unchanged when the input is empty, `remoteConfig` is null,
     * `hasAdv` is false or `advBannerPositions` is missing. Ads go in the order floor, rectangle,
     * rectangle rep, head, and each later index counts into the list that already holds the
     * earlier ads. A placement whose position or `googleMobileAds` unit is missing is simply
     * skipped.
     */
    open fun advAddingLogic(value:List<Any>):List<Any>{
        var value = value.toMutableList()
        if (value.size>0) {
            if(remoteConfig != null) {
                if (hasAdv) {
                    val advConfig = remoteConfig!!.config.advBannerPositions
                    if (advConfig != null) {

                        if(showAdvFloor) {
                            advConfig[BannerPositions.AdvPositions.PageFloor]?.let {
                                var advPosition = it
                                advFloorPositionOverride?.let {
                                    advPosition = it
                                }
                                // A leading date row takes one slot, so the ad moves down by one:
                                // a configured 3 becomes 4, and the ad lands at index 5.
                                if (value.first() is Article) {
                                    (value.first() as Article).let {
                                        when (it.layout) {
                                            Article.CategoryLayout.date -> advPosition++
                                            else -> {}
                                        }
                                    }
                                }


                                remoteConfig!!.config.advertisingUnits.pageFloor?.let {
                                    it.googleMobileAds?.let {
                                        val advArticle = AdvArticle(Article.CategoryLayout.advFloor, it)
                                        // With 10 items and position 4 the ad goes in at index 5.
                                        // With position 8, 9 is not below 9, so the ad is appended
                                        // at index 10 instead of going in before the last row.
                                        if (advPosition+1 < value.size-1) {
                                            value.add(advPosition+1, advArticle)
                                        } else {
                                            value.add(value.size, advArticle)
                                        }
                                    }
                                }
                            }
                        }

                        if (showAdvRectangle) {

                            advConfig[BannerPositions.AdvPositions.PageMiddle]?.let {
                                var advPosition = it
                                advRectanglePositionOverride?.let {
                                    advPosition = it
                                }
                                // In this branch the livesport shift only applies when the first
                                // item is an `Article`, whereas the rep and head branches check
                                // for livesport regardless.
                                if (value.first() is Article) {
                                    (value.first() as Article).let {
                                        when (it.layout) {
                                            Article.CategoryLayout.date -> advPosition++
                                            else -> {}
                                        }
                                    }
                                    // Any livesport row anywhere in the list shifts the rectangle
                                    // down by one.
                                    if (value.find { it is Article && it.layout == Article.CategoryLayout.livesport } != null) {
                                        advPosition++
                                    }
                                }
                                remoteConfig!!.config.advertisingUnits.pageMiddle?.let {
                                    it.googleMobileAds?.let {
                                        val advArticle = AdvArticle(Article.CategoryLayout.advRectangle, it)
                                        if (advPosition+1 < value.size-1) {
                                            value.add(advPosition+1, advArticle)
                                        } else {
                                            // `lastIndex + 1` equals `size`, so this appends at
                                            // the end.
                                            value.add(value.lastIndex + 1, advArticle)
                                        }
                                    }
                                }
                            }
                        }


                        if (showAdvRectangleRep) {
                            advConfig[BannerPositions.AdvPositions.PageMiddle]?.let {

                                var advPosition = it
                                advRectanglePositionOverride?.let {
                                    advPosition = it
                                }
                                if (value.first() is Article) {
                                    (value.first() as Article).let {
                                        when (it.layout) {
                                            Article.CategoryLayout.date -> advPosition++
                                            else -> {}
                                        }
                                    }
                                }
                                // Applied whatever the first item is.
                                if (value.find { it is Article && it.layout == Article.CategoryLayout.livesport } != null) {
                                    advPosition++
                                }
                                remoteConfig!!.config.advertisingUnits.pageMiddleRep?.let {
                                    it.googleMobileAds?.let {
                                        val advArticle = AdvArticle(Article.CategoryLayout.advRectangle, it)
                                        if (advPosition+1 < value.size-1) {
                                            value.add(advPosition + 1, advArticle)
                                        } else {
                                            value.add(value.lastIndex + 1, advArticle)
                                        }
                                    }
                                }
                            }
                        }

                        // The masthead is inserted last, so the floor and rectangle rows already
                        // in the list count toward its index.
                        if (showAdvHead) {
                            advConfig[BannerPositions.AdvPositions.PageTop]?.let {

                                var advPosition = it
                                advHeadPositionOverride?.let {
                                    advPosition = it
                                }
                                if (value.first() is Article) {
                                    (value.first() as Article).let {
                                        when (it.layout) {
                                            Article.CategoryLayout.date -> advPosition++
                                            else -> {}
                                        }
                                    }
                                }
                                if (value.find { it is Article && it.layout == Article.CategoryLayout.livesport } != null) {
                                    advPosition++
                                }

                                remoteConfig!!.config.advertisingUnits.pageTop?.let {
                                    it.googleMobileAds?.let {
                                        val advArticle = AdvArticle(Article.CategoryLayout.advHead, it)
                                        // Unlike the other placements the index is used without
                                        // +1: position 0 puts the masthead before the first row,
                                        // and an index at or past `size - 1` appends it.
                                        if (advPosition < value.size-1) {
                                            value.add(advPosition, advArticle)
                                        } else {
                                            value.add(value.lastIndex + 1, advArticle)
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
        return value
    }

    var items : List<Any> = emptyList()
        set(value) {
            // The hook's result is what gets stored and what ads are added to, so any filtering it
            // does survives later rebuilds.
            val value = actionsBeforeNewItemsSet(value)
            articleItems = value
            field = advAddingLogic(value)
            // Rebinds every row, because inserted ads shift all following positions.
            notifyDataSetChanged()
        }

    init {
        // If items were assigned before the config arrived, reassigning them inserts the ads now;
        // if none were, the next assignment will use the stored config.
        PreferencesManager.getRemoteConfig(context, {
            remoteConfig = it
            if (articleItems.size > 0) {
                items = articleItems
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : androidx.recyclerview.widget.RecyclerView.ViewHolder {
        // `viewType` comes from `getItemViewType`. The floor ad reuses the masthead layout.
        // Section, block, -1 and every other layout fall through to an `EmptyViewHolder` built
        // from the date cell layout.
        if (viewType == Article.CategoryLayout.date.ordinal) {
            return DateViewHolder(context,createView(R.layout.rit_date_cell))
        } else if (viewType == Article.CategoryLayout.advRectangle.ordinal) {
            return AdvViewHolder(context,createView(R.layout.entry_adv_bigrectangle), advSection)
        } else if (viewType == Article.CategoryLayout.advHead.ordinal) {
            return AdvViewHolder(context,createView(R.layout.entry_adv_masthead), advSection)
        } else if (viewType == Article.CategoryLayout.advFloor.ordinal) {
            return AdvViewHolder(context,createView(R.layout.entry_adv_masthead), advSection)
        } else {
            return EmptyViewHolder(createView(R.layout.rit_date_cell))
        }
    }

    /**
     * The safe casts mean other holder types bind nothing here; the item casts rely on the view
     * type having been derived from the same item's class.
     */
    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        (holder as? DateViewHolder)?.bind(items[position] as Article)
        (holder as? AdvViewHolder)?.bind(items[position] as AdvArticle)
    }

    override fun getItemCount():Int { return items.size }

    override fun getItemViewType(position:Int):Int {
        // Articles map to their own layout; zones and blocks are mapped onto the section and block
        // layouts; anything else yields -1.
        return if (items[position] is Article) (items[position] as Article).layout.ordinal
        else if (items[position] is NewsZone) Article.CategoryLayout.section.ordinal
        else if (items[position] is NewsBlock) Article.CategoryLayout.block.ordinal
        else -1
    }

    fun createView(layout: Int): View {
        // Inflating without a parent drops the root's layout params, so full-width, wrap-height
        // RecyclerView params are set explicitly.
        val v = LayoutInflater.from(context).inflate(layout, null)
        v.layoutParams = androidx.recyclerview.widget.RecyclerView.LayoutParams(androidx.recyclerview.widget.RecyclerView.LayoutParams.MATCH_PARENT, androidx.recyclerview.widget.RecyclerView.LayoutParams.WRAP_CONTENT)
        return v
    }

    /**
     * Identity by default; overrides run before `articleItems` is stored and before ads are added.
     */
    open fun actionsBeforeNewItemsSet(items : List<Any>) : List<Any> {
        return items
    }

    open class DateViewHolder(val context: Context,itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {

        /**
         * No-op hook that `bind` calls first, letting subclasses reset recycled views.
         */
        open fun clear() {

        }

        /**
         * Returns null and leaves the title untouched when `pubDate` is null; otherwise it fills
         * the `lastUpdateMsg` template with the formatted time, parses it as HTML and returns
         * `Unit`.
         */
        open fun bind(item: Article): Unit? {
            val v = itemView
            clear()
            return item.pubDate?.let {
                v.findViewById<RepTextView>(R.id.title).text = Html.fromHtml(itemView.context.getString(R.string.lastUpdateMsg, BaseArticlesAdapter.updateDateFormat.format(it)))
                Unit
            }
        }
    }

    open class AdvViewHolder(val context: Context,itemView: View, val section:String) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {

        /**
         * Stops a rebind of the same holder from requesting another ad; it is cleared before the
         * request and set back only when the listener reports that no ad loaded.
         */
        var loadAdv = true

        open fun clear() {

        }

        open fun bind(item: AdvArticle) {
            val v = itemView
            clear()
            val adv = item.adv
            if (loadAdv) {
                loadAdv = false
                // Resets the container to wrap its content and empties it, so a recycled holder
                // starts without a previous ad.
                v.findViewById<LinearLayout>(R.id.advContainer).layoutParams.height = androidx.recyclerview.widget.RecyclerView.LayoutParams.WRAP_CONTENT
                v.findViewById<LinearLayout>(R.id.advContainer).removeAllViews()

                GoogleMobileAdv.composeAdView(itemView.context, v.findViewById<LinearLayout>(R.id.advContainer), adv,section, object : GoogleMobileAdv.AdvLoadListener {
                    override fun onAdvLoaded(hasAdv: Boolean) {
                        v.findViewById<LinearLayout>(R.id.advContainer).invalidate()
                        // With no ad loaded, the flag turns true again so the next bind retries;
                        // after a successful load, later binds keep the existing ad.
                        loadAdv = !hasAdv
                    }
                })
            }

        }
    }

    /**
     * Used for view types this adapter does not draw; it binds nothing.
     */
    open class EmptyViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView)
}
