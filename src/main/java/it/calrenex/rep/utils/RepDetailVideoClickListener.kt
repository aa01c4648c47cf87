/*
 * Starts the video player for one news medium on tap. It picks an ad section, puts the player in
 * video mode with the article's href and the medium's title, converts the medium with
 * NielsenUtils, and shows the player with the medium's href and the tracking service's page type.
 */
package it.calrenex.rep.utils

import android.content.Context
import android.view.View
import it.calrenex.rep.adv.model.GoogleMobileAdv
import it.calrenex.rep.model.newsfeed.Content
import it.calrenex.rep.model.newsfeed.EmbeddedContent
import it.calrenex.rep.model.newsfeed.NewsItem
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.player.PlayerManager
import it.calrenex.rep.tracking.NielsenUtils
import kotlin.jvm.internal.Ref

class RepDetailVideoClickListener(private val medium: NewsItem.NewsMedia, private val component: Ref.ObjectRef<View?>,
                                  private val context: Context, private val rootView: View, private val articleContent: Content, private val photoEmbeds: List<EmbeddedContent>?, private val trackingService: Service?) : View.OnClickListener {

    override fun onClick(view: View) {
        // The video ad section is used only when the article has a main category with a name, and
        // otherwise the section is null. The category name itself is never passed on.
        val advSection: String? = if (articleContent.mainCategory != null && articleContent.mainCategory!!.name != null) {
            GoogleMobileAdv.Sections.video.name
        } else {
            null
        }

        // Mode and article are set on the player before showVideoPlayer opens it. A null
        // trackingService gives a null page type.
        PlayerManager.getInstance().setMode(PlayerManager.PlayerMode.VIDEO).setArticleContent(articleContent.href, medium.title).showVideoPlayer(NielsenUtils.convertNewsMediaToVideoItem(medium),
                medium.href, advSection, false, trackingService?.trackingPageType)
    }

}
