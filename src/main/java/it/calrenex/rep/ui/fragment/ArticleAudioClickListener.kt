package it.calrenex.rep.ui.fragment

import android.view.View
import android.widget.ImageView

import androidx.fragment.app.FragmentActivity

import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.NewsItem
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.player.PlayerManager
import it.calrenex.rep.ui.activity.DetailActivity

/**
 * detailActivity must be a DetailActivity, because the casts below throw otherwise.
 */
internal class ArticleAudioClickListener(val detailActivity: FragmentActivity, val fragment: ArticleFragment, val media: NewsItem.NewsMedia,
                                         val imageUrl: String?, val trackingService: Service?, val contentUrl: String?) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Toggles playback in a minimized, Rep-styled audio player showing this media's title and
        // image. The player is set up only to start: setMode stops a playing audio, and that stop
        // clears the flag, which toggleAudioButton would then flip back to playing.
        if (!(detailActivity as DetailActivity).audioContentIsPlaying)
            PlayerManager.getInstance().setSize(PlayerManager.PlayerSize.MINIMIZED)
                .setStyle(PlayerManager.PlayerStyle.REP)
                .setMode(PlayerManager.PlayerMode.AUDIO)
                .setImageUrl(imageUrl)
                .setArticleTitle(media.title)
                .toggleAudio()

        (detailActivity as DetailActivity).toggleAudioButton()

        // The state is read after the toggle. While playing, the close icon shows, in its Rep
        // variant for the Rep face; otherwise the plain audio icon shows.
        fragment.view?.findViewById<View>(R.id.toolbar)?.findViewById<ImageView>(R.id.buttonAudio)?.setImageResource(
            if ((detailActivity as DetailActivity).audioContentIsPlaying)
                if (fragment.face != null && fragment.face == MainFragment.Companion.Face.Rep) R.drawable.audio_close_rep else R.drawable.audio_close
            else
                R.drawable.audio)
    }
}
