/*
 * Shares a content item on tap by passing its href and title to ShareReceiver.share.
 */
package it.calrenex.rep.utils

import android.content.Context
import android.view.View
import it.calrenex.rep.model.newsfeed.Content
import it.calrenex.rep.model.newsfeed.EmbeddedContent
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.receiver.ShareReceiver

class RepDetailShareClickListener(private val content: Content, private val context: Context,
                                  private val rootView: View, private val articleContent: Content, private val photoEmbeds: List<EmbeddedContent>?, private val trackingService: Service?) : View.OnClickListener {

    override fun onClick(view: View) {
        // The shared values come from content, not from articleContent.
        ShareReceiver.share(context, content.href, content.title)
    }

}
