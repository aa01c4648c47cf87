/*
 * Callback that fills an embedded media component once its content has loaded. It shows the
 * component held in the shared reference and builds a gallery in it from the passed content. When
 * there is a title, it renders it as HTML and makes the title container visible.
 */
package it.calrenex.rep.utils

import android.content.Context
import android.text.Html
import android.view.View
import android.widget.LinearLayout
import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.Content
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.ui.widget.RepTextView
import kotlin.jvm.internal.Ref

class ComposeRitDetailContentLambda(
    private val content: Content,
    private val component: Ref.ObjectRef<View?>,
    private val context: Context,
    private val view: View,
    private val photoEmbeds: List<*>,
    private val articleContent: Content,
    private val advSection: String?,
    private val trackingService: Service?
) : Function1<Content?, Unit> {
    /**
     * The parameter shadows the constructor's content, so the gallery and title come from the
     * value passed in, and a null value does nothing.
     */
    override fun invoke(content: Content?) {
        if (content != null) {
            component.element?.visibility = View.VISIBLE
            // component.element must already be set at this point, because the non-null assertion
            // throws otherwise, even though the line above tolerates null.
            RitGalleryPagerCreator.createGallery(context, component.element!!, content, false, 0)
            val str = content.title
            if (str != null) {
                if (component.element != null) {
                    component.element?.findViewById<RepTextView>(R.id.videoTitle)?.text = Html.fromHtml(str)
                }
                if (component.element != null) {
                    component.element?.findViewById<LinearLayout>(R.id.titleContainer)?.visibility = View.VISIBLE
                }
            }
        }
    }
}
