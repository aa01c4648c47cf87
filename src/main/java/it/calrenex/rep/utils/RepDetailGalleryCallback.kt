/*
 * Fills a shared gallery view once a content item arrives, acting as a callback that takes a
 * nullable Content. When content is present, it makes the view held in the shared reference
 * visible, builds a gallery pager into it, and, if the content has a title, renders that title and
 * reveals the title container. A null content leaves the view as it was.
 */
package it.calrenex.rep.utils

import android.content.Context
import android.text.Html
import android.view.View
import android.widget.LinearLayout
import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.Content
import it.calrenex.rep.model.newsfeed.EmbeddedContent
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.ui.widget.RepTextView
import kotlin.jvm.internal.Ref

class RepDetailGalleryCallback(private val content: Content, private val component: Ref.ObjectRef<View?>,
                               private val context: Context, private val rootView: View, private val articleContent: Content, private val photoEmbeds: List<EmbeddedContent>?, private val trackingService: Service?) : (Content?) -> Unit {

    override fun invoke(content: Content?) {
        if (content != null) {
            // The view comes from a shared reference, so the gallery is built into whatever view
            // was last stored there.
            component.element?.visibility = View.VISIBLE
            RitGalleryPagerCreator.createGallery(context, component.element!!, content, false, 0)
            (content.title)?.let { title ->
                if (component.element != null) {
                    // The title may carry HTML markup, which Html.fromHtml turns into styled text.
                    component.element?.findViewById<RepTextView?>(R.id.videoTitle)?.text = Html.fromHtml(title)
                }
                if (component.element != null) {
                    component.element?.findViewById<LinearLayout?>(R.id.titleContainer)?.visibility = View.VISIBLE
                }
            }
        }
    }

}
