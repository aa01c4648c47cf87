/*
 * Watches scrolling of the article detail. While a selected video is playing in video mode, it
 * lets ArticleComposerUtils.checkVideoScroll decide which view stays selected. The result is
 * written back into the shared reference, so other holders of the same Ref see the change. A null
 * selection stops the checks until something sets it again.
 */
package it.calrenex.rep.utils

import android.content.Context
import android.view.View
import androidx.core.widget.NestedScrollView
import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.Content
import it.calrenex.rep.model.newsfeed.EmbeddedContent
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.player.PlayerManager
import kotlin.jvm.internal.Ref

class RitDetailScrollListener(private val selectedVideoContent: Ref.ObjectRef<View?>,
                              private val context: Context, private val rootView: View, private val photoEmbeds: List<EmbeddedContent>?, private val articleContent: Content, private val advSection: String?, private val trackingService: Service?) : NestedScrollView.OnScrollChangeListener {

    /**
     * The scroll offsets are not read, and only the player state and the current selection matter.
     */
    override fun onScrollChange(view: NestedScrollView, i: Int, i1: Int, i2: Int, i3: Int) {
        if (selectedVideoContent.element != null && PlayerManager.getInstance().playerMode == PlayerManager.PlayerMode.VIDEO &&
                PlayerManager.getInstance().playerStatus == PlayerManager.PlayerStatus.PLAY) {
            // The container is looked up from rootView rather than taken from the view argument.
            val rootContainer = rootView.findViewById<NestedScrollView>(R.id.scrollContainer)
            selectedVideoContent.element = ArticleComposerUtils.checkVideoScroll(rootContainer, selectedVideoContent.element!!)
        }
    }

}
