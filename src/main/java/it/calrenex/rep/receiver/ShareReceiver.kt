/*
 * Opens the system share chooser for a URL and optional title, then records the share for
 * tracking. The receiver reads both values from broadcast extras, and other code can call share
 * directly.
 */
package it.calrenex.rep.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.Html
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.tracking.WebTrekkUtils

class ShareReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val url = intent.getStringExtra(Intent.EXTRA_TEXT)
        val title = intent.getStringExtra(Intent.EXTRA_TITLE)
        share(context, url, title)
    }

    companion object {

        /**
         * A null url does nothing at all, and no share is tracked.
         */
        fun share(context: Context, url: String?, title: String?) {

            url?.let {
                val sendIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    // The shared text is the URL, a blank line, then the app's share message.
                    putExtra(Intent.EXTRA_TEXT, it + "\n\n" + context.getString(R.string.shared_message))
                    title?.let {
                        // The title may hold HTML, so fromHtml reduces it to plain text, which
                        // fills both title and subject.
                        putExtra(Intent.EXTRA_TITLE, Html.fromHtml(it).toString())
                        putExtra(Intent.EXTRA_SUBJECT, Html.fromHtml(it).toString())
                    }
                }

                context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share)).apply {
                    // NEW_TASK lets the chooser start from a non-activity context such as the one
                    // a receiver gets.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                })
                // Tracking runs as soon as the chooser opens, so it counts opened share dialogs,
                // not finished shares.
                WebTrekkUtils.trackShare(context, RepApplication.instance.lastSelectedFace.tag)
            }
        }
    }
}
