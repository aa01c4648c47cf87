/*
 * Plays an embedded video when its component is tapped. It marks the tapped component as the
 * selected video, puts the shared player into video mode with the article link and media title,
 * and shows the player with the media's tracking data. After the click returns, it lets
 * checkVideoScroll work on the scroll container and stores whatever it returns as the new
 * selection.
 */
package it.calrenex.rep.utils

import android.content.Context
import android.os.Handler
import android.view.View
import androidx.core.widget.NestedScrollView
import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.Content
import it.calrenex.rep.model.newsfeed.EmbeddedContent
import it.calrenex.rep.model.newsfeed.NewsItem
import it.calrenex.rep.model.newsfeed.VideoContent
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.player.PlayerManager
import it.calrenex.rep.tracking.NielsenUtils
import kotlin.jvm.internal.Ref

class ComposeRitDetailVideoClickListener(
    private val medium: NewsItem.NewsMedia,
    private val component: Ref.ObjectRef<View?>,
    private val selectedVideoContent: Ref.ObjectRef<View?>,
    private val articleComponent: EmbeddedContent,
    private val context: Context,
    private val view: View,
    private val photoEmbeds: List<*>,
    private val articleContent: Content,
    private val advSection: String?,
    private val trackingService: Service?
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The selection is shared through a reference, so other embeds see which component is now
        // playing.
        selectedVideoContent.element = component.element
        // The embed must be a VideoContent. When it has no contentUrl, the article's own link is
        // used instead.
        PlayerManager.getInstance().setMode(PlayerManager.PlayerMode.VIDEO)
            .setArticleContent(
                (articleComponent as VideoContent).contentUrl
                    ?: articleContent.href, medium.title
            )
            .showVideoPlayer(
                NielsenUtils.convertNewsMediaToVideoItem(medium),
                medium.href,
                advSection,
                trackingPageType = trackingService?.trackingPageType
            )
        // The posted block runs on a later pass of this thread's message loop, after the player
        // has been asked to show.
        Handler().post {
            // Both references are checked again because they may have changed before the posted
            // block runs. this.view is the captured root, not the clicked view.
            if (selectedVideoContent.element != null && component.element != null) {
                selectedVideoContent.element =
                    ArticleComposerUtils.checkVideoScroll(
                        this.view.findViewById<NestedScrollView>(R.id.scrollContainer),
                        selectedVideoContent.element!!
                    )
            }
        }
    }
}
