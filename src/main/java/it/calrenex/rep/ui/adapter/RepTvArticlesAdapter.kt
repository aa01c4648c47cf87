/*
 * Shows a RecyclerView list of video articles, with a live cell or a normal cell for each row. The
 * base adapter creates and binds the view types it knows first; this adapter builds its own
 * holders only when the base returns an empty holder, and it binds only rows whose holder is one
 * of its own. Each holder clears its views before filling them, because a recycled cell still
 * shows the previous article. Ad flags are set once in init, and the floor-ad position is reset to
 * the new last index each time the items are replaced.
 */
package it.calrenex.rep.ui.adapter

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.parse.ParseUser
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.adv.model.GoogleMobileAdv
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.player.PlayerManager
import it.calrenex.rep.ui.widget.GlideRequest
import it.calrenex.rep.ui.widget.RepTextView
import it.calrenex.rep.utils.FavoritesUtils
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * listener gets the article, its adapter position and the row's picture view; listenerSave gets
 * the article when its save button is tapped.
 */
class RepTvArticlesAdapter(context: Context,
                           val service: Service?,
                           val listener: (Article, Int, View) -> Unit,
                           val listenerSave: (Article) -> Unit): BaseArticlesAdapter(context) {

    companion object {
        /**
         * Compared with the service name, ignoring case, to turn on the date row in normal cells.
         */
        const val CRONOLOGY = "Ora per ora"
    }

    init {
        super.showAdvHead = false
        super.showAdvFloor = true
        super.showAdvRectangle = false
        super.advSection = GoogleMobileAdv.Sections.video.name
    }

    /**
     * A null service or a null name gives false.
     */
    fun isChronology(): Boolean {
        return service?.name?.equals(CRONOLOGY, true) ?: false
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        var holder = super.onCreateViewHolder(parent, viewType)
        // Any view type the base adapter does not handle comes back as EmptyViewHolder; only then
        // is a live or normal cell built here.
        if(holder is BaseArticlesAdapter.EmptyViewHolder){

            if(viewType == Article.CategoryLayout.repTvLive.ordinal) {

                holder =  LiveViewHolder(context, createView(R.layout.reptv_live_article_cell))
            }else{
                // Every view type other than the repTvLive ordinal gets a normal cell.
                holder = NormalViewHolder(context, service, createView(R.layout.reptv_article_cell), isChronology())
            }
        }

        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Rows held by the base adapter's own holders go to super; for holders made here, the item
        // at that position must be an Article or the cast throws.
        if(holder is BaseViewHolder)
            holder.bind(items[position] as Article, position, listener, listenerSave)
        else
            super.onBindViewHolder(holder, position)
    }

    override fun actionsBeforeNewItemsSet(value: List<Any>): List<Any> {
        // With ten items the override becomes 9; an empty list gives -1. The list itself is
        // returned unchanged.
        super.advFloorPositionOverride = value.lastIndex

        return value
    }

    open class BaseViewHolder(val context: Context, itemView: View): RecyclerView.ViewHolder(itemView){

        open fun bind(item: Article, position: Int, listener: (Article, Int, View) -> Unit, listenerSave: ((Article) -> Unit)?) {

            // Resets first, so a recycled row never keeps the last article's text.
            clear()

            val title =  itemView.findViewById<RepTextView>(R.id.title)
            // toString drops the spans, so the title shows plain text without markup.
            title.text = Html.fromHtml(item.headline).toString()

            itemView.setOnClickListener{
                // The picture view is looked up when the click happens and passed along with the
                // article and position.
                listener(item, position, itemView.findViewById<View>(R.id.picture))
            }

        }

        open fun clear() {
            itemView.findViewById<RepTextView>(R.id.title).text = ""
        }
    }


    class NormalViewHolder(context: Context,
                           val service: Service?,
                           itemView: View,
                           val isChronology: Boolean
    ): BaseViewHolder(context, itemView){

        companion object {
            var DATEFORMAT = "dd/MM/yyyy' alle 'HH:mm"
                private set
            /**
             * Built once from DATEFORMAT and shared by every normal cell. The quoted word is
             * printed literally between the date and the 24-hour time.
             */
            val dateFormatter = SimpleDateFormat(DATEFORMAT, Locale.getDefault())
        }
        override fun bind(item: Article, position: Int, listener: (Article, Int, View) -> Unit, listenerSave: ((Article) -> Unit)?) {

           super.bind(item, position, listener, listenerSave)

            // Every bind forces the image height to the player's expanded height.
            itemView.findViewById<View>(R.id.picture).findViewById<ImageView>(R.id.videoImage).layoutParams.height =
                    PlayerManager.getInstance().EXPANDED_HEIGHT

            // With no image URL, the picture stays hidden, as clear() left it.
            if(!TextUtils.isEmpty(item.imageUrl)){
                itemView.findViewById<View>(R.id.picture).visibility = View.VISIBLE

                val request: GlideRequest<Drawable> = RepApplication.glideApp.load(item.imageUrl)
                request.into(itemView.findViewById<View>(R.id.picture).findViewById<ImageView>(R.id.videoImage))
            }

            val duration = item.duration
            // A zero hour field is dropped: "00:03:15" shows as "03:15", while "01:03:15" is kept
            // whole. A null duration leaves the text null.
            var hourText = if(duration?.startsWith("00:") == true)
                duration.substringAfter("00:")
                            else
                duration

            val detail =  itemView.findViewById<RepTextView>(R.id.detail)
            detail.text = hourText

            // Without a logged-in user the save button stays hidden
            var user: ParseUser? = null
            // Any exception from the lookup counts as no logged-in user.
            try {
                user =ParseUser.getCurrentUser()
            } catch (e: Exception) {
            }


            itemView.findViewById<ImageView>(R.id.buttonAddVideo).visibility =
                if (user != null)
                View.VISIBLE
            else
                View.GONE
                
            if(user != null) {
                itemView.findViewById<ImageView>(R.id.buttonAddVideo).setOnClickListener{
                    listenerSave?.invoke(item)
                }

                // The icon only tracks the favorites state when the service params hold
                // parseFieldId as a String; otherwise the button keeps its current image.
                val parseFieldId: String? = service?.params?.get("parseFieldId") as? String

                parseFieldId?.run {

                    if (FavoritesUtils.checkIfArticleIsInFavorites(this, item)) {

                        itemView.findViewById<ImageView>(R.id.buttonAddVideo)
                            .setImageResource(R.drawable.save_plus_blue)
                    } else {

                        itemView.findViewById<ImageView>(R.id.buttonAddVideo)
                            .setImageResource(R.drawable.save_plus)
                    }
                }
            }

            // The date row appears only when the service name matches CRONOLOGY.
            if(isChronology){
                itemView.findViewById<LinearLayout>(R.id.chronologyDetail).visibility = View.VISIBLE

                val date =  itemView.findViewById<TextView>(R.id.date)
                date.text = dateFormatter.format(item.pubDate)
            }else
                itemView.findViewById<LinearLayout>(R.id.chronologyDetail).visibility = View.GONE
        }

        /**
         * The title is not reset here; super.bind sets it again right after this call.
         */
        override fun clear() {
            itemView.findViewById<View>(R.id.picture)?.visibility = View.GONE
            itemView.findViewById<View>(R.id.picture)?.findViewById<ImageView>(R.id.videoImage)?.setImageDrawable(null)

            val detail = itemView.findViewById<RepTextView>(R.id.detail)
            detail.text = ""
        }

    }


    class LiveViewHolder(context: Context, itemView: View): BaseViewHolder(context, itemView){

        override fun bind(item: Article, position: Int, listener: (Article, Int, View) -> Unit, listenerSave: ((Article) -> Unit)?) {

            // Live cells have no save button, so no save callback is passed on.
            super.bind(item, position, listener, null)

            itemView.findViewById<View>(R.id.picture).findViewById<ImageView>(R.id.videoImage).layoutParams.height =
                    PlayerManager.getInstance().EXPANDED_HEIGHT

            if(!TextUtils.isEmpty(item.imageUrl)) {
                itemView.findViewById<View>(R.id.picture).visibility = View.VISIBLE

                val request: GlideRequest<Drawable> = RepApplication.glideApp.load(item.imageUrl)
                request.into(itemView.findViewById<View>(R.id.picture).findViewById<ImageView>(R.id.videoImage))
            }

            // The summary fills the detail text that the read-more toggle expands and collapses.
            itemView.findViewById<RepTextView>(R.id.detail).text = Html.fromHtml(item.summary).toString()

            itemView.findViewById<ImageView>(R.id.buttonAddVideo).visibility = View.GONE

            // The click listener is set again on every bind, replacing the one from the previous
            // article.
            itemView.findViewById<LinearLayout>(R.id.buttonReadMoreVideo).setOnClickListener { onClick(it) }
        }

        override fun clear() {
            itemView.findViewById<View>(R.id.picture)?.visibility = View.GONE
            itemView.findViewById<View>(R.id.picture)?.findViewById<ImageView>(R.id.videoImage)?.setImageDrawable(null)
        }


        /**
         * Toggles the summary. When it is hidden, it is shown at once, the icon turns to 270
         * degrees and maxLines grows to 100 over 350 ms. When it is shown, maxLines shrinks to 1
         * first, and the text is hidden only when the animation ends.
         */
        private fun onClick(p0: View?) {
            if(itemView.findViewById<RepTextView>(R.id.detail).visibility == View.GONE) {
                itemView.findViewById<RepTextView>(R.id.detail).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.iconReadMoreVideo).rotation = 270f
                // ObjectAnimator finds setMaxLines on the view from the "maxLines" property name.
                val animation = ObjectAnimator.ofInt(itemView.findViewById<RepTextView>(R.id.detail), "maxLines", 100)
                animation.duration = 350 //in millisecs
                animation.start()
            }else{
                val animation = ObjectAnimator.ofInt(itemView.findViewById<RepTextView>(R.id.detail), "maxLines", 1)
                animation.duration = 350 //in millisecs
                animation.addListener(object: Animator.AnimatorListener{
                    override fun onAnimationRepeat(p0: Animator?) {
                    }

                    // Hiding waits for the end of the animation so that the shrink stays visible;
                    // Android also calls this after a cancel.
                    override fun onAnimationEnd(p0: Animator?) {
                        itemView.findViewById<ImageView>(R.id.iconReadMoreVideo).rotation = 90f
                        itemView.findViewById<RepTextView>(R.id.detail).visibility = View.GONE
                    }

                    override fun onAnimationCancel(p0: Animator?) {
                    }

                    override fun onAnimationStart(p0: Animator?) {
                    }


                })
                animation.start()

            }
        }
    }
}
