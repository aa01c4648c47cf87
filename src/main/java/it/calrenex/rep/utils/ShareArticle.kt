package it.calrenex.rep.utils

import android.content.Context
import android.content.Intent
import android.text.Html
import it.calrenex.rep.R

/**
 * Shares an article from the detail's options bar, like ShareReceiver.share but without its
 * tracking: the Rit detail tracks the tap itself.
 */
class ShareArticle(private val context: Context) {

    /**
     * Opens a chooser with the URL followed by the app's shared message. A null URL shares nothing.
     */
    fun shareArticle(title: String?, url: String?) {
        url?.let {
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, it + "\n\n" + context.getString(R.string.shared_message))
                title?.let { t -> putExtra(Intent.EXTRA_SUBJECT, Html.fromHtml(t).toString()) }
            }
            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            })
        }
    }
}
