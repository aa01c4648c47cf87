/*
 * Shows a mixed list of section headings and media extras in a RecyclerView. Assigning items keeps
 * the raw list in assetsList and builds a parallel list in which each Asset becomes an Article,
 * then redraws everything. Strings become section rows and all other values become item rows. An
 * item row is bound with the Article and the Asset at the same position, so both lists must stay
 * index-aligned. Tapping an item row passes that pair to the listener, and darkTheme picks white
 * or black text.
 */
package it.calrenex.rep.ui.adapter

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.Adapter
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.newsfeed.fastsearch.Asset
import it.calrenex.rep.utils.ArticleComposerUtils

import kotlinx.android.synthetic.main.fragment_audiovideo_extra_cell.view.*

class ExtrasAdapter(
    val context: Context,
    val darkTheme: Boolean,
    val listener: (Article, Asset) -> Unit
) :
    Adapter<ViewHolder>() {

    // Raw list as last assigned, kept beside items so a bound row can reach the original Asset at
    // the same index.
    private var assetsList: List<Any>? = emptyList()
    var items: List<Any> = emptyList()
        set(value) {
            assetsList = value
            // Each Asset is converted by createRepTvArticle with true as its second argument, and
            // strings or other values pass through unchanged, so the mapped list keeps the input's
            // size and order.
            field = value.map {
                when (it) {
                    is Asset -> ArticleComposerUtils.createRepTvArticle(it, true)
                    else -> it
                }
            }
            // Full redraw with no diffing: every visible row is rebound.
            notifyDataSetChanged()
        }

    // The ordinals of these constants are the view type ints returned by getItemViewType and
    // matched in onCreateViewHolder.
    enum class ViewType {
        SECTION,
        ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Any type other than SECTION, including unexpected values, gets the item cell layout.
        return when (viewType) {
            ViewType.ITEM.ordinal -> ArticleViewHolder(
                context,
                createView(R.layout.fragment_audiovideo_extra_cell),
                darkTheme
            )
            ViewType.SECTION.ordinal -> SectionViewHolder(
                context,
                createView(R.layout.fragment_audiovideo_separator_cell),
                darkTheme
            )
            else -> ArticleViewHolder(
                context,
                createView(R.layout.fragment_audiovideo_extra_cell),
                darkTheme
            )
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (holder) {
            is SectionViewHolder -> holder.bind(items[position] as String)
            is ArticleViewHolder -> holder.bind(
                items[position] as Article,
                assetsList?.get(position) as Asset,
                listener
            )
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // Only String items are section rows; an Article or any other value is drawn as an item
        // row.
        return when {
            item is String -> ViewType.SECTION.ordinal
            item is Article -> ViewType.ITEM.ordinal
            else -> ViewType.ITEM.ordinal
        }
    }

    fun createView(layout: Int): View {
        // Inflating with a null parent drops the root's layout attributes, so width MATCH_PARENT
        // and height WRAP_CONTENT are set here to make the row span the list.
        return LayoutInflater.from(context).inflate(layout, null).apply {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
        }
    }

    class ArticleViewHolder(
        val context: Context,
        itemView: View,
        val darkTheme: Boolean
    ) : ViewHolder(itemView) {

        fun bind(
            item: Article,
            asset: Asset,
            listener: (Article, Asset) -> Unit
        ) {
            with(itemView) {
                // Both branches set the picture's visibility, so a recycled row never keeps the
                // previous row's image state.
                if (!TextUtils.isEmpty(item.imageUrl)) {
                    picture.visibility = View.VISIBLE
                    RepApplication.glideApp.load(item.imageUrl).into(picture)
                } else {
                    picture.visibility = View.GONE
                }

                title.setTextColor(
                    if (darkTheme) ContextCompat.getColor(
                        context,
                        R.color.white
                    )
                    else ContextCompat.getColor(context, R.color.black)
                )
                duration.setTextColor(
                    if (darkTheme) ContextCompat.getColor(
                        context,
                        R.color.white
                    )
                    else ContextCompat.getColor(context, R.color.black)
                )

                // The title comes from the Asset's first media, not from the Article; with no
                // media the title is empty.
                title.text = Html.fromHtml(asset.medium?.medias?.firstOrNull()?.title ?: "")
                setOnClickListener {
                    listener(
                        item,
                        asset
                    )
                }

                // Drop a leading zero-hour field from the duration
                val baseDuration = asset.duration
                // For example, "00:03:15" becomes "03:15", while "01:03:15" and null stay as they
                // are.
                val modifiedBaseDuration =
                    if (baseDuration != null && baseDuration.startsWith("00:")) baseDuration.substringAfter(
                        "00:"
                    ) else baseDuration

                // A null or empty duration hides the label.
                duration.visibility = if (TextUtils.isEmpty(modifiedBaseDuration))
                    View.GONE else View.VISIBLE
                duration.text = modifiedBaseDuration
            }
        }
    }

    class SectionViewHolder(
        val context: Context,
        itemView: View,
        darkTheme: Boolean
    ) : ViewHolder(itemView) {

        fun bind(item: String) {
            with(itemView) {
                title.text = item
            }
        }
    }
}
