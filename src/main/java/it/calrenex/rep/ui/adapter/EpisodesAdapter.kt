/*
 * Lists episodes as article cells, grouped under section titles. Assigning `items` keeps the raw
 * list in `assetsList` and stores a parallel list in which each `Asset` is turned into an
 * `Article`, while `String` entries stay as section titles. Both lists share indices, so binding
 * at one position reads the article for display and the original asset for the click callback.
 * Text colours follow `darkTheme`, and each tap passes both the article and the asset to
 * `listener`.
 */
package it.calrenex.rep.ui.adapter

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.newsfeed.fastsearch.Asset
import it.calrenex.rep.ui.widget.RepTextView
import it.calrenex.rep.utils.ArticleComposerUtils

class EpisodesAdapter(
    val context: Context,
    val darkTheme: Boolean,
    val listener: (Article, Asset) -> Unit
) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    enum class ViewType {
        SECTION,
        ITEM
    }

    /**
     * Keeps the list exactly as assigned, index-aligned with `items`, so the asset behind each
     * converted article can be recovered by position.
     */
    private var assetsList: List<Any> = listOf()

    // Assets are turned into articles; the raw list is kept to pass the asset on click
    var items: List<Any> = listOf()
        set(value) {
            this.assetsList = value
            // The mapping keeps the list's length and order, which keeps the two lists
            // index-aligned. Entries that are not assets pass through unchanged.
            field = value.map { if (it is Asset) ArticleComposerUtils.createRepTvArticle(it, true) else it }
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        // Any view type other than section falls back to an article cell.
        return if (viewType == ViewType.ITEM.ordinal) {
            ArticleViewHolder(
                context,
                createView(R.layout.fragment_audiovideo_list_cell),
                darkTheme
            )
        } else if (viewType == ViewType.SECTION.ordinal) {
            SectionViewHolder(
                context,
                createView(R.layout.fragment_audiovideo_separator_cell),
                darkTheme
            )
        } else {
            ArticleViewHolder(
                context,
                createView(R.layout.fragment_audiovideo_list_cell),
                darkTheme
            )
        }
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {

        if (holder is SectionViewHolder) {
            holder.bind(items[position] as String)
        }
        else if (holder is ArticleViewHolder) {
            // The same position indexes both lists: `items` gives the composed article and
            // `assetsList` gives the asset it was built from.
            holder.bind(items[position] as Article, assetsList[position] as Asset, listener)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // Strings become section rows, and everything else is treated as an item row.
        return when (items[position]) {
            is String -> ViewType.SECTION.ordinal
            is Article -> ViewType.ITEM.ordinal
            else -> ViewType.ITEM.ordinal
        }
    }

    fun createView(layout: Int): View {
        // Inflated without a parent, so RecyclerView layout params are set explicitly to full
        // width and content height.
        val view = LayoutInflater.from(context).inflate(layout, null)
        view.layoutParams = androidx.recyclerview.widget.RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return view
    }

    class ArticleViewHolder(
        val context: Context,
        view: View,
        val darkTheme: Boolean
    ) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {

        fun bind(article: Article, asset: Asset, listener: (Article, Asset) -> Unit) {
            itemView.run {
                // When there is no image URL, the drawable is cleared and the view is hidden, so a
                // recycled row does not keep an earlier episode's picture or leave an empty gap.
                if (!TextUtils.isEmpty(article.imageUrl)) {
                    findViewById<ImageView>(R.id.picture).visibility = View.VISIBLE
                    RepApplication.glideApp.load(article.imageUrl).into(findViewById<ImageView>(R.id.picture))
                } else {
                    findViewById<ImageView>(R.id.picture).setImageDrawable(null)
                    findViewById<ImageView>(R.id.picture).visibility = View.GONE
                }

                // Colours are set on every bind rather than taken from the layout, so the theme
                // choice made at construction applies to all rows.
                findViewById<RepTextView>(R.id.title).setTextColor(
                        if (darkTheme) ContextCompat.getColor(itemView.context, R.color.white)
                        else ContextCompat.getColor(itemView.context, R.color.black)
                )

                findViewById<RepTextView>(R.id.duration).setTextColor(
                        if (darkTheme) ContextCompat.getColor(itemView.context, R.color.white)
                        else ContextCompat.getColor(itemView.context, R.color.black)
                )

                // The title comes from the asset's first media entry and is parsed as HTML. It is
                // empty when there is no media or no title.
                findViewById<RepTextView>(R.id.title).text = Html.fromHtml(asset.medium?.medias?.firstOrNull()?.title ?: "")
                setOnClickListener {
                    listener(article, asset)
                }

                val t = asset.duration
                // Only one leading "00:" is dropped: "00:12:34" becomes "12:34", "00:00:45"
                // becomes "00:45", and "01:02:03" stays as it is.
                val duration = t?.let { if (it.startsWith("00:")) it.substringAfter("00:") else it }
                // A null or empty duration hides the label, so a recycled row does not show a
                // stale time.
                findViewById<RepTextView>(R.id.duration).visibility = if (TextUtils.isEmpty(duration)) View.GONE else View.VISIBLE
                findViewById<RepTextView>(R.id.duration).text = duration
            }
        }
    }

    class SectionViewHolder(
        val context: Context,
        view: View,
        darkTheme: Boolean
    ) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {

        fun bind(item: String) {
            itemView.run {
                findViewById<RepTextView>(R.id.title).text = item
            }
        }
    }
}
