/*
 * Shows a list of services under a single header row, and reports taps on a service to the caller.
 * Assigning `items` prepends a header marker, so position 0 is always the header and each service
 * sits one position later. `getItemViewType` picks the header or cell holder by position. Each
 * cell shows a service's description and icon and passes the service and its adapter position to
 * `listener` when tapped.
 */
package it.calrenex.rep.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.ui.widget.RepTextView

class CubeFacesSelectorAdapter(
    val context: Context,
    val listener: (Service, Int) -> Unit
) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    companion object {
        private enum class Type {
            header,
            cell
        }
    }

    // The first row is always the header placeholder
    var items: List<Any> = listOf()
        set(value) {
            val list = value.toMutableList()
            // The marker shifts every service down by one, so a two-service list becomes three
            // rows. The initial empty list does not go through this setter, so there is no header
            // row until `items` is first assigned.
            list.add(0, "header")
            field = list
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        // View types are enum ordinals: header is 0 and cell is 1. Any value other than the
        // header's is built as a cell.
        return if (viewType == Type.header.ordinal) {
            HeaderViewHolder(
                context,
                createView(R.layout.cube_face_selector_header, true)
            )
        } else {
            CellViewHolder(
                context,
                createView(R.layout.cube_face_selector_cell, false)
            )
        }
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        if (holder is CellViewHolder) {
            // Only non-zero positions reach here, and each must hold a `Service`, because the
            // header marker is the only non-service entry the setter adds.
            holder.bind(items[position] as Service, position, listener)
        } else if (holder is HeaderViewHolder) {
            holder.bind()
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> Type.header.ordinal
            else -> Type.cell.ordinal
        }
    }

    fun createView(layout: Int, isHeader: Boolean): View {
        // Inflating with a null parent leaves the root without RecyclerView layout params, so they
        // are set here to full width and content height.
        val view = LayoutInflater.from(context).inflate(layout, null)
        view.layoutParams = androidx.recyclerview.widget.RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return view
    }

    open class HeaderViewHolder(
        val context: Context,
        view: View
    ) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {

        fun bind() {
            itemView.run {

            }
        }

        open fun clear() {
            itemView.run {
                findViewById<RepTextView>(R.id.title).text = ""
            }
        }
    }

    open class CellViewHolder(
        val context: Context,
        view: View
    ) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {

        fun bind(service: Service, position: Int, listener: (Service, Int) -> Unit) {
            itemView.run {
                // Resetting the title and clearing any pending Glide load first keeps a recycled
                // row from showing the previous service's icon when this service has no
                // `iconResource`.
                clear()
                findViewById<RepTextView>(R.id.title).text = service.description
                service.iconResource?.let {
                    // `iconResource` is converted to an Int and loaded as a resource id rather
                    // than a URL.
                    RepApplication.glideApp.load(it.toInt()).into(findViewById<ImageView>(R.id.picture))
                }

                setOnClickListener {
                    // The position includes the header offset, so the first service reports 1, not
                    // 0.
                    listener(service, position)
                }
            }
        }

        open fun clear() {
            itemView.run {
                findViewById<RepTextView>(R.id.title).text = ""
                RepApplication.glideApp.clear(findViewById<ImageView>(R.id.picture))
            }
        }
    }
}
