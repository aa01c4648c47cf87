/*
 * Lists saved articles using the row handling of BaseArticlesAdapter, with ads turned off and the
 * base class's empty placeholder rows replaced by article cells. An article cell uses the TV
 * favorites layout or the standard one, depending on isRepTv. Binding starts from a coroutine on
 * the UI dispatcher. It first resets the row, then fills in headline, overtitle, image and author,
 * and wires a tap to listener and a long press to listenerSave.
 */
package it.calrenex.rep.ui.adapter

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.remoteConfig.Service

import kotlinx.android.synthetic.main.rit_favorites_article_cell.view.*
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class FavoritesArticlesAdapter(
    context: Context,
    val service: Service?,
    val isRepTv: Boolean,
    val listener: (Article) -> Unit,
    val listenerSave: (Article) -> Unit
) :
    BaseArticlesAdapter(context) {

    init {
        // Ads are switched off when the adapter is built, before any row is created.
        hasAdv = false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val vh = super.onCreateViewHolder(parent, viewType)
        // Only the base class's EmptyViewHolder is swapped for an article cell; any other holder
        // from the base is returned as is.
        return if (vh is BaseArticlesAdapter.EmptyViewHolder) {
            NormalViewHolder(
                context,
                service,
                createView(if (isRepTv) R.layout.rtv_favorites_article_cell else R.layout.rit_favorites_article_cell)
            )
        } else {
            vh
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is NormalViewHolder) {
            // The item is read here, before launching, so the coroutine binds the value present at
            // the time of this call.
            val article = items[position]
            // Binding is posted to the UI dispatcher
            launch(UI) {
                holder.bind(article as Article, listener, listenerSave)
            }
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    companion object {

    }

    open class BaseViewHolder(
        val context: Context,
        val service: Service?,
        itemView: View
    ) :
        RecyclerView.ViewHolder(itemView) {

        open fun bind(
            item: Article,
            listener: (Article) -> Unit,
            listenerSave: (Article) -> Unit
        ) {
            with(itemView) {
                // Resetting first matters because rows are recycled: without it, a row with no
                // image or author would show the previous article's.
                clear()
                title.text = Html.fromHtml(item.headline)
                tagValue.text = Html.fromHtml(item.overtitle ?: "")
                tagValue.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.rit_bar
                    )
                )

                // With no imageUrl, the placeholder left visible by clear() stays on screen.
                if (!TextUtils.isEmpty(item.imageUrl)) {
                    picture.visibility = View.VISIBLE
                    placeHolder.visibility = View.GONE
                    RepApplication.glideApp.load(item.imageUrl).into(picture)
                }

                author.text = Html.fromHtml(item.author ?: "")
                // The author label stays hidden by clear() unless the author is non-empty.
                if (!TextUtils.isEmpty(item.author)) {
                    author.visibility = View.VISIBLE
                }

                setOnClickListener {
                    listener(item)
                }
                setOnLongClickListener {
                    listenerSave(item)
                    // Returning true consumes the long press, so the normal click listener does
                    // not also fire.
                    true
                }

            }
        }

        open fun clear() {
            with(itemView) {
                title.text = ""
                tagValue.text = ""
                author.text = ""

                author.visibility = View.GONE

                picture.visibility = View.GONE
                placeHolder.visibility = View.VISIBLE
            }
        }
    }

    class NormalViewHolder(context: Context, service: Service?, itemView: View) :
        BaseViewHolder(context, service, itemView) {

        /**
         * Adds nothing yet: both overrides only delegate to BaseViewHolder.
         */
        override fun bind(
            item: Article,
            listener: (Article) -> Unit,
            listenerSave: (Article) -> Unit
        ) {
            super.bind(item, listener, listenerSave)

        }

        override fun clear() {
            super.clear()
        }
    }

}
