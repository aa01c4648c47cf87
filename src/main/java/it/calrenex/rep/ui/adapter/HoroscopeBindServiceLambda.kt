/*
 * Fills the horoscope card when the feed arrives. It sets the upper-cased service name as the card
 * tag, empties the sign container, then adds one sign view per feed item. Each sign view is a
 * quarter of the padded screen width wide, labelled in camel case, opens its own detail on click,
 * and gets a circular icon if a matching drawable exists. A null feed, channel or item list leaves
 * the tag set and the container empty.
 */
package it.calrenex.rep.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.request.RequestOptions
import com.google.android.flexbox.FlexboxLayout

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.model.rss.Rss
import it.calrenex.rep.ui.widget.RepTextView
import it.calrenex.rep.utils.Utils

class HoroscopeBindServiceLambda(
    private val horoscopeService: Service,
    val bind: HoroscopeBindConfigLambda,
) : (Rss?) -> Unit {

    override fun invoke(rss: Rss?) {
        val titleTextView = bind.holder.itemView.findViewById<RepTextView>(R.id.horoscopeTagValue)
        titleTextView.text = horoscopeService.name!!.toUpperCase()
        // A rebound card is filled again, so the signs of the previous bind are removed first.
        bind.holder.itemView.findViewById<FlexboxLayout>(R.id.horoscopeContainer).removeAllViews()
        rss?.channel?.items?.forEach { item ->

            val horoscopeSignView = LayoutInflater.from(bind.holder.context)
                .inflate(R.layout.item_horoscope_sign, null)

            val horoscopeContainer = bind.holder.itemView.findViewById<FlexboxLayout>(R.id.horoscopeContainer)
            // The view is inflated without a parent, so it has no layout params until addView
            // supplies defaults; the width and height assignments below depend on this order.
            horoscopeContainer.addView(horoscopeSignView)

            // Four signs per row, inside the horizontal padding
            val width = (Utils.getDisplaySize(bind.holder.context).x - bind.holder.context.resources.getDimensionPixelSize(
                R.dimen.padding_half) * 2) / 4
            // Example: with a 1080 px display, padding_half of 8 px and padding_double of 32 px,
            // each cell is (1080 - 16) / 4 = 266 px and the icon is 266 - 64 = 202 px square.
            val horoscopeIconSize = width - bind.holder.context.resources.getDimensionPixelSize(
                R.dimen.padding_double) * 2

            horoscopeSignView.layoutParams.width = width
            horoscopeSignView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

            val horoscopeTitleTextView = horoscopeSignView
                .findViewById<RepTextView>(R.id.horoscopeTitle)
            horoscopeTitleTextView.text = Utils.convertToCamelCase(item.title)

            horoscopeSignView.setOnClickListener(HoroscopeBindItemClickListener(item, this))

            // Any exception from the drawable lookup or the image load is swallowed here, so the
            // sign view stays in the container without an icon and the loop continues.
            try {
                // The drawable is found by name, "xl_" plus the lower-cased title; getIdentifier
                // returns 0 when there is no such drawable, and then no icon is loaded.
                val id: Int = bind.holder.context.resources
                    .getIdentifier("xl_" + item.title!!
                        .toLowerCase(), "drawable",
                        bind.holder.context.packageName)
                if (id != 0) {
                    RepApplication.glideApp
                        .load(id)
                        .centerInside()
                        .apply(RequestOptions.circleCropTransform())
                        .override(horoscopeIconSize, horoscopeIconSize).into(
                            horoscopeSignView.findViewById<View>(R.id.horoscopeIcon) as ImageView)
                }

            } catch (ignored: Exception) {
            }
        }
    }
}
