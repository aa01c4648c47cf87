/*
 * Click listener whose onClick has an empty body, so clicks do nothing.
 */
package it.calrenex.rep.ui.adapter

import android.view.View

object GrayViewHolderBindListener : View.OnClickListener {
    override fun onClick(v: View) {
    }
}
