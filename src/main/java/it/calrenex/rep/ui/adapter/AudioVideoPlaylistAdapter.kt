/*
 * Lists playlist articles in a RecyclerView, one ArticleViewHolder per row, with title text
 * colored for a dark or light theme. Assigning items replaces the list and redraws every row. A
 * row tap reports the whole current list and the tapped index to the constructor listener.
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
import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.ui.widget.RepTextView

class AudioVideoPlaylistAdapter(val context: Context, val darkTheme: Boolean, val listener: (List<Article>, clickPosition: Int) -> Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Each assignment calls notifyDataSetChanged, so all visible rows are rebound with no diffing.
     */
    var items: List<Article> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            ArticleViewHolder(
                    context,
                    LayoutInflater.from(context).inflate(R.layout.audiovideo_playlist_cell, parent, false),
                    darkTheme
            )

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ArticleViewHolder) {
            // The article the holder reports is ignored. The listener reads items at click time
            // and pairs it with the index bound to the row.
            holder.bind(items[position], position) { item, position ->
                listener.invoke(items, position)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Inflating with a null parent means layout params from the layout's root element are not
     * applied.
     */
    fun createView(layout: Int): View {
        return LayoutInflater.from(context).inflate(layout, null)
    }

    class ArticleViewHolder(val context: Context, itemView: View, val darkTheme: Boolean):
            RecyclerView.ViewHolder(itemView) {
        fun bind(item: Article, index: Int, listener: (Article, Int) -> Unit) {
            // The color is set on every bind because holders are recycled: white for the dark
            // theme, black otherwise.
            itemView.findViewById<RepTextView>(R.id.title).setTextColor(if (darkTheme) { ContextCompat.getColor(itemView.context, R.color.white)} else { ContextCompat.getColor(itemView.context, R.color.black)})
            // Unlike the pager cells, the parsed Spanned is kept, so styling in the headline is
            // shown.
            itemView.findViewById<RepTextView>(R.id.title).text = Html.fromHtml(item.headline)
            itemView.findViewById<RepTextView>(R.id.author).text = item.author
            var duration = item.duration
            // Drop a leading zero hours part, e.g. "00:03:15" becomes "03:15"
            if (!TextUtils.isEmpty(duration)) {
                duration = duration?.let {
                    // startsWith guarantees the first "00:" is the prefix, so substringAfter
                    // removes only the hours, e.g. "00:00:42" becomes "00:42". A null or empty
                    // duration passes through unchanged.
                    if (it.startsWith("00:")) {
                        it.substringAfter("00:")
                    } else {
                        duration
                    }
                }
            }
            itemView.findViewById<RepTextView>(R.id.duration).text = duration
            // Each bind replaces the previous click listener, so a recycled row reports its
            // current item and index.
            itemView.setOnClickListener {
                listener(item, index)
            }
        }
    }
}
