/*
 * Flattens a list of news zones into rows for a RecyclerView of audio and video content. A zone
 * whose first block has the "large" layout adds each of its articles as its own row, and any other
 * zone becomes one horizontal slider row. Setting `sections` rebuilds `items` and redraws the
 * whole list. View creation asks the base adapter first and only inflates this adapter's own cells
 * when that returns an `EmptyViewHolder`. Article rows show the image, summary and audio/video
 * label, plus a save button that appears only when a Parse user is logged in.
 */
package it.calrenex.rep.ui.adapter

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.parse.ParseUser

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.newsfeed.NewsBlock.NewsBlockType
import it.calrenex.rep.model.newsfeed.NewsZone
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.utils.FavoritesUtils
import it.calrenex.rep.utils.Utils

import kotlinx.android.synthetic.main.audiovideo_article_cell.view.*
import kotlinx.android.synthetic.main.audiovideo_slider_cell.view.*

class AudioVideoListAdapter(context: Context, val service: Service?, val listener: (Article, Int, View) -> Unit, val fm: FragmentManager?) : BaseArticlesAdapter(context) {

    var sections : List<NewsZone> = ArrayList()
        set(sections) {
            // Items are rebuilt before `notifyDataSetChanged`, so the refresh reads the new rows.
            field = sections
            updateItems(sections)
            notifyDataSetChanged()
        }

    fun updateItems(sections: List<NewsZone>) {
        val newItems = ArrayList<Any>()
        for (i in sections.indices){
            // Each zone needs at least one block, because `first()` throws on an empty list. The
            // match ignores case, so zones A ("large", 3 articles) and B ("slider") give 4 rows:
            // three articles, then B.
            if(sections[i].blocks.first().layout.equals("large", true)){
                newItems.addAll(sections[i].articleList)
            }else{
                newItems.add(sections[i])
            }
        }
        // Replaces the list wholesale rather than merging with the old rows.
        this.items = newItems
    }


    init {
        hasAdv = false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val ret =  super.onCreateViewHolder(parent, viewType)
        // This runs only when the base adapter made no holder of its own. The section view type
        // gets a slider, and every other type gets an article cell.
        if (ret is EmptyViewHolder) {
            when (viewType) {
                Article.CategoryLayout.section.ordinal -> return SliderViewHolder(context, createView(R.layout.audiovideo_slider_cell, parent), fm)
                else -> return ArticleViewHolder(context, service, createView(R.layout.audiovideo_article_cell, parent))
            }
        }
        return ret
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts assume that the item at `position` matches the holder built for its view type.
        // The trailing `{}` passes a save callback that does nothing.
        when (holder) {
            is SliderViewHolder -> holder.bind(items[position] as NewsZone, listener)
            is ArticleViewHolder -> holder.bind(items[position] as Article, position, listener) {}
            else -> super.onBindViewHolder(holder, position)
        }
    }

    fun createView(layout: Int, parent: ViewGroup): View {
        val v = LayoutInflater.from(context).inflate(layout, parent, false)
        // Forces every row to span the full width and wrap its height.
        v.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        return v
    }

    open class SliderViewHolder(val context: Context, itemView: View , val fm: FragmentManager?) : RecyclerView.ViewHolder(itemView) {

        open fun bind(item: NewsZone, listener: (Article, Int, View) -> Unit) {
            with(itemView) {
                clear()

                // Holders are recycled, so an empty zone collapses its row to zero height and
                // stops there. A zone with articles must set the height back to WRAP_CONTENT.
                if (item.articleList.isEmpty()) {
                    itemView.layoutParams.height = 0
                    return
                } else {
                    itemView.layoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT
                }

                // The pager is 3/5 of the screen width tall, e.g. 1080 px wide gives 648 px.
                pager.layoutParams.height = Utils.getDisplaySize(itemView.context).x * 3 / 5
                titleSection.text = item.label

                // The wider right padding lets the next page peek in
                pager.setPadding(
                    itemView.context.resources.getDimensionPixelSize(R.dimen.padding),
                    itemView.context.resources.getDimensionPixelSize(R.dimen.padding),
                    itemView.context.resources.getDimensionPixelSize(R.dimen.padding) + Utils.getDisplaySize(itemView.context).x * 1 / 3,
                    itemView.context.resources.getDimensionPixelSize(R.dimen.padding)
                )
                // With `clipToPadding` off, neighbouring pages draw into the padding. On a 1080 px
                // screen the right padding grows by 360 px.
                pager.pageMargin = itemView.context.resources.getDimensionPixelSize(R.dimen.padding_double)
                pager.clipToPadding = false

                // A new pager adapter is built on every bind, replacing the one from the row's
                // previous zone.
                val adapter = AudioVideoListPagerAdapter(item.articleList, listener)
                pager.adapter = adapter
            }

        }

        private fun clear() {
            with(itemView) {

                titleSection.text = ""
            }
        }
    }

    class  ArticleViewHolder(context: Context, val service: Service?, itemView: View) : RepTvArticlesAdapter.BaseViewHolder(context, itemView) {


        override fun bind(item: Article, position: Int, listener: (Article, Int, View) -> Unit, listenerSave: ((Article) -> Unit)?) {
            super.bind(item, position, listener, listenerSave)
            with(itemView) {
                // The picture spans the screen at 16:9, e.g. 1080 px wide gives 607 px, since the
                // integer division drops the .5.
                picture.layoutParams.width = Utils.getDisplaySize(this@ArticleViewHolder.context).x
                picture.layoutParams.height = Utils.getDisplaySize(this@ArticleViewHolder.context).x * 9 / 16
                picture.visibility = View.VISIBLE
                if(!TextUtils.isEmpty(item.imageUrl)) {
                    // Glide shows the same fallback drawable if loading fails, matching the no-URL
                    // case below.
                    RepApplication.glideApp.load(item.imageUrl).error(R.drawable.toolbar_rep_ext).into(picture)
                }else{
                    picture.setImageResource(R.drawable.toolbar_rep_ext)
                }

                detail.visibility = View.GONE
                item.summary?.let {
                    detail.visibility = View.VISIBLE
                    // The HTML summary is turned into plain text, and its markup styling is lost
                    // by `toString()`.
                    detail.text = Html.fromHtml(it).toString()
                }
                var user : ParseUser? = null
                try {
                    // Any exception leaves `user` null, which hides the save button.
                    user = ParseUser.getCurrentUser()
                }catch (e: Exception){}


                // Every type that is not video is labelled audio, including types `checkIsAudio`
                // would reject.
                if (AudioVideoListAdapter.checkIsVideo(item)){
                    typeIcon.setImageResource(R.drawable.contenuto_video)
                    type.text = this@ArticleViewHolder.context.getString(R.string.video_content_label)

                }else {
                    typeIcon.setImageResource(R.drawable.contenuto_audio)
                    type.text = this@ArticleViewHolder.context.getString(R.string.audio_content_label)
                }

                buttonAddVideo.visibility = if (user == null) View.GONE else View.VISIBLE

                if(user != null){
                    buttonAddVideo.setOnClickListener {
                        listenerSave?.invoke(item)
                    }
                    // The saved-state icon is chosen only when the service params hold a String
                    // `parseFieldId`.
                    val parseFielId = service?.params?.get("parseFieldId")
                    if(parseFielId != null && parseFielId is String){
                        buttonAddVideo.setImageResource(if(FavoritesUtils.checkIfArticleIsInFavorites(parseFielId, item)) R.drawable.save_plus_blue else R.drawable.save_plus)
                    }
                }



                // Only the first row shows the separator.
                separator.visibility = if (position == 0) View.VISIBLE else View.GONE
                headerTitle.text = item.sectionLabel
            }
        }

        /**
         * Blanks the cell's views so a recycled holder shows nothing from its previous article.
         */
        override fun clear() {

            with(itemView) {
                picture?.visibility = View.GONE
                picture?.setImageDrawable(null)

                detail.visibility = View.GONE
                title.text = ""
                type.text = ""
                typeIcon.setImageDrawable(null)
                bottomMessage.text = ""
            }
        }
    }

    // Classifies articles by type. `videoSerie` counts as both video and series, and
    // `audioPlaylist` counts as both audio and series.
    companion object {
        fun checkIsAudio(article: Article) : Boolean {
            return article.type == NewsBlockType.audioPlaylist || article.type == NewsBlockType.audioSingle
        }
        fun checkIsVideo(article: Article) : Boolean {
            return article.type == NewsBlockType.video || article.type == NewsBlockType.videoSerie
        }
        fun checkIsSerie(article: Article) : Boolean {
            return article.type == NewsBlockType.videoSerie || article.type == NewsBlockType.audioPlaylist
        }
    }
}
