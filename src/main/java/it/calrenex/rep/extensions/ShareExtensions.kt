/*
 * Turns a share total into display text, or an empty string when the share or its count is null.
 */
package it.calrenex.rep.extensions

import android.content.Context

import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.share.Share

/*
Num of shares calculation
 */
fun Share?.toFormattedCount(context: Context): String {
    return if (this != null && totalCount != null) {
        // Counts above 1050 show thousands with one decimal, e.g. 2340 gives 2.3 followed by the
        // mila string; 1050 stays 1050.
        if (totalCount!!.toInt() > 1050) String.format("%.1f%s", (totalCount!!.toInt() / 1000f), context.getString(R.string.mila)) else totalCount!!.toInt().toString()
    } else ""
}
