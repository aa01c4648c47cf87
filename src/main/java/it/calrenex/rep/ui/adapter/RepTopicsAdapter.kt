/*
 * Shows a list of tag strings in a RecyclerView and reports a tapped tag to the listener given at
 * construction. Assigning items re-sorts them and redraws the whole list; each cell is inflated
 * from rep_topic_cell and filled by the nested ViewHolder.
 */
package it.calrenex.rep.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import it.calrenex.rep.R
import it.calrenex.rep.ui.widget.RepTextView

class RepTopicsAdapter(
        val context: Context,
        val listener: (tag: String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: List<String> = mutableListOf()
        set(value) {
            // Positions index the sorted copy, so ["b","A","c"] displays as A, b, c.
            field = value.sortedWith(String.CASE_INSENSITIVE_ORDER)
            // Redraws every row, since no change detail is computed.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(context, createView(R.layout.rep_topic_cell, parent))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders of any other class are left unbound.
        if (holder is ViewHolder) {
            holder.bind(items[position], listener)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    open class ViewHolder(
            val context: Context,
            itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        open fun bind(tag: String, listener: (tag: String) -> Unit) {
            clear()
            val title = itemView.findViewById<RepTextView>(R.id.title)
            title.text = tag
            // Replacing the click handler on each bind makes a recycled cell report its current
            // tag.
            itemView.setOnClickListener { listener.invoke(tag) }
        }

        private fun clear() {
            val title = itemView.findViewById<RepTextView>(R.id.title)
            title.text = ""
        }
    }

    fun createView(@LayoutRes layout: Int, parent: ViewGroup): View {
        return LayoutInflater.from(context).inflate(layout, parent, false)
                .apply {
                    // Overrides the layout's root params so each cell wraps its content both ways.
                    layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                }
    }
}
