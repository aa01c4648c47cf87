package it.calrenex.rep.utils

import android.content.Context
import android.view.View

/**
 * The Rit detail's options bar, as the save listener sees it.
 */
interface RitDetailOptionsBinder {
    val context: Context
    val rootView: View
    val options: View
}
