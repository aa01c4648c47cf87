/*
 * Shows a settings list in a RecyclerView that mixes a greeting header, separator rows and
 * tappable service rows. Assigning items replaces the list and redraws every row. getItemViewType
 * picks a type for each item, and onCreateViewHolder inflates the light or dark layout for that
 * type. onBindViewHolder casts each item to the type its holder expects. Every holder's bind calls
 * clear first, so a recycled view drops the text, colour or height it had before.
 */
package it.calrenex.rep.ui.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import it.calrenex.rep.R
import it.calrenex.rep.model.apnProfile.UserProfile
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.ui.widget.RepTextView

class SettingsAdapter(val context: Context,
                      val dark: Boolean = false,
                      val listener: (Service) -> Unit)  : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Entries are expected to be Service or UserProfile.Profile, because onBindViewHolder casts to
     * one of these.
     */
    var items: List<Any> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The viewType ints are ordinals of the private Type enum, the same values getItemViewType
        // returns.
        return when (viewType) {
            Type.header.ordinal -> HeaderViewHolder(context, createView(if (!dark) R.layout.settings_header else R.layout.settings_header_dark))
            Type.separator.ordinal -> SeparatorViewHolder(context, createView(if (!dark) R.layout.settings_header else R.layout.settings_header_dark))
            else -> CellViewHolder(context, createView(if (dark) R.layout.settings_cell_dark else R.layout.settings_cell))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CellViewHolder) {
            holder.bind(items[position] as Service, listener)
        } else if (holder is SeparatorViewHolder) {
            holder.bind(items[position] as Service)
        } else if (holder is HeaderViewHolder) {
            holder.bind(items[position] as UserProfile.Profile)
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * For example, [Profile, Service(separator), Service] maps to header, separator, cell. A
     * Profile counts as a header only at position 0.
     */
    override fun getItemViewType(position: Int): Int = when {
        position == 0 && items[position] is UserProfile.Profile -> Type.header.ordinal
        items[position] is Service && (items[position] as Service).type == Service.Type.separator -> Type.separator.ordinal
        else -> Type.cell.ordinal
    }

    fun createView(layout: Int): View {
        // The view is inflated without a parent, so layout params are set here so that holders can
        // later change their height.
        val view = LayoutInflater.from(context).inflate(layout, null)
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return view
    }

    companion object {
        private enum class Type {
            header,
            separator,
            cell
        }
    }

    class HeaderViewHolder(val context: Context,
                           itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: UserProfile.Profile) {
            clear()
            // fullName is preferred, and profileId is used only when fullName is null, not when it
            // is empty.
            val profileId = item.fullName ?: item.profileId
            if (TextUtils.isEmpty(profileId)) {
                // The header is collapsed to zero height rather than removed, so positions still
                // match items.
                itemView.layoutParams.height = 0
            } else {
                itemView.findViewById<RepTextView>(R.id.title).text = context.getString(R.string.hi_profile, profileId)
                itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }

        fun clear() {
            itemView.findViewById<RepTextView>(R.id.title).text = ""
        }
    }

    open class CellViewHolder(val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: Service, listener: (Service) -> Unit) {
            clear()
            itemView.findViewById<RepTextView>(R.id.title).text = item.name
            // The click listener is replaced on every bind, so a tap reports the Service bound at
            // that moment.
            itemView.setOnClickListener { listener.invoke(item) }
        }

        open fun clear() {
            itemView.findViewById<RepTextView>(R.id.title).text = ""
        }
    }

    class SeparatorViewHolder(val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * This is captured once from the inflated background, so clear can restore it after a
         * coloured separator is recycled; a background that is not a ColorDrawable restores as
         * transparent.
         */
        private val defaultColor = (itemView.background as? ColorDrawable)?.color ?: Color.TRANSPARENT

        fun bind(item: Service) {
            clear()
            item.params?.let {
                // For example, params {"color": "#FF0000", "height": "2"} give a red row 2 pixels
                // tall, since LayoutParams height is in pixels.
                if (it.containsKey("color")) itemView.setBackgroundColor(Color.parseColor(it["color"].toString()))
                if (it.containsKey("height")) itemView.layoutParams.height = it["height"].toString().toInt()
            }
        }

        fun clear() {
            itemView.setBackgroundColor(defaultColor)
            itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }
}
