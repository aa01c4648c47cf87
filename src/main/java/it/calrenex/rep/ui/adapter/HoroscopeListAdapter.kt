/*
 * Shows the horoscope signs as a list, each row with the sign's name, a circular icon looked up by
 * resource name and a separator, and passes the tapped Item to listener. Assigning items replaces
 * the whole list and refreshes every row. onCreateViewHolder builds rows with createView and
 * onBindViewHolder fills them through HoroscopeViewHolder.bind, which first clears the old text
 * because holders are recycled.
 */
package it.calrenex.rep.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.request.RequestOptions

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.rss.Item
import it.calrenex.rep.ui.widget.RepTextView

class HoroscopeListAdapter(val mContext: Context, val listener: (item: Item) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Any assignment, even of an equal list, triggers a full notifyDataSetChanged rather than
     * item-level updates.
     */
    internal var items: List<Item> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class HoroscopeViewHolder(val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: Item, position: Int, listener: (item: Item) -> Unit) = with(itemView) {

            clear()
            // A null title makes the !! throw here, and the empty catch swallows it along with any
            // lookup or Glide failure. The row is still bound, just without a new icon.
            try {
                // The sign icon is a drawable named "xl_" followed by the lower-cased title
                val resourceName = "xl_" + item.title!!.toLowerCase()
                val id = context.resources.getIdentifier(resourceName, "drawable", context.packageName)
                // getIdentifier returns 0 when no drawable has that name, e.g. a title with no
                // matching xl_ resource, and then no load is started.
                if (id != 0)
                    RepApplication.glideApp?.load(id)
                            ?.centerInside()
                            ?.apply(RequestOptions.circleCropTransform())
                            ?.override(context.resources.getDimensionPixelSize(R.dimen.oroscopo_list_item_circle_image_width_picasso),
                                    context.resources.getDimensionPixelSize(R.dimen.oroscopo_list_item_circle_image_width_picasso))
                            ?.into(itemView.findViewById<ImageView>(R.id.imgSegnoZodiacale))
            } catch (e: Exception) {
            }

            itemView.findViewById<RepTextView>(R.id.nomeSegnoZodiacale).text = item.title
            // Only the first row hides its separator. The else branch matters because a recycled
            // holder that once showed row 0 would otherwise stay hidden.
            if (position == 0) {
                itemView.findViewById<View>(R.id.separator).visibility = View.GONE
            } else {
                itemView.findViewById<View>(R.id.separator).visibility = View.VISIBLE
            }
            setOnClickListener { listener(item) }
        }

        fun clear() {
            itemView.findViewById<RepTextView>(R.id.nomeSegnoZodiacale).text = ""
        }
    }

    /**
     * The cast holds because onCreateViewHolder creates a HoroscopeViewHolder for every viewType.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as HoroscopeViewHolder).bind(items.get(position), position, listener)
    }


    /**
     * Inflating with a null parent drops the layout root's own layout params, so width and height
     * are set explicitly to MATCH_PARENT and WRAP_CONTENT.
     */
    fun createView(layout: Int): View {
        val inflater = LayoutInflater.from(mContext)
        val v = inflater.inflate(layout, null)
        val lp = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        v.layoutParams = lp
        return v
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return HoroscopeViewHolder(mContext, createView(R.layout.entry_oroscopo_list_item))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The id is just the position, so it follows the row's place in the list, not the Item shown
     * there.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
