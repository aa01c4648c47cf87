/*
 * Turns an embed's HTML fragment into a full page by inserting it into an HTML template from the
 * app assets, and supplies a WebViewClient that sends every link the page opens to an external
 * activity.
 */
package it.calrenex.rep.model.newsfeed

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import it.calrenex.rep.RepApplication

class EmbedHtmlContent(val contentToParse: String, val embed: NewsItem.Embed?) : EmbeddedContent() {

    // Wraps the embed content into the HTML template, forcing protocol-relative URLs to https
    val content: String?
            get() {
                return if (embed?.content != null) {
                    BODY.replace(CONTENT_PLACEHOLDER, embed!!.content!!.replace("\"//", "\"https://"))
                } else{
                    embed?.content
                }
            }

    inner class customWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // The start uses the application context, not an activity, so the new-task flag is
            // required.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            RepApplication.instance.startActivity(intent)
        } catch (e: Exception) {
            view.visibility = View.GONE
        }

        // Returning true stops the WebView from loading the URL itself, even when the external
        // start failed.
        return true
    }
    }

    companion object {

        // HTML template read from the app assets on every access
        val BODY: String
            get() {
                val `is` = RepApplication.instance.assets.open("index.html")

                // available() is taken as the whole asset size and one read is expected to fill
                // the buffer.
                val size = `is`.available()

                val buffer = ByteArray(size)
                `is`.read(buffer)
                `is`.close()

                return String(buffer)
            }

        val CONTENT_PLACEHOLDER = "<!--CONTENT-->"
    }

}
