/*
 * Sets up a gallery view: it sizes a ViewPager, fills it through GalleryAdapter with an article's
 * media, and keeps a "n di total" counter, prev/next buttons and the current medium's caption in
 * step with the selected page. createGallery registers the page listener, jumps to the requested
 * position and then sets the button and caption state directly. The caption is built by
 * composeInfoContainer, which runs once at setup and again on every page selection. Outside
 * fullscreen it also wires a button that reopens the same content in GalleryActivity at the
 * current page, and a share button.
 */
package it.calrenex.rep.utils

import android.content.Context
import android.content.Intent
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.viewpager.widget.ViewPager
import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.Content
import it.calrenex.rep.model.newsfeed.NewsItem
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.receiver.ShareReceiver
import it.calrenex.rep.ui.activity.GalleryActivity
import it.calrenex.rep.ui.adapter.GalleryAdapter
import it.calrenex.rep.ui.widget.RepTextView
import java.io.Serializable

/**
 * @params
 * fullScreen :
 *   true = gallery fullscreen mode
 *   false = gallery not fullscreen mode
 * position = actual page position
 */

class RitGalleryPagerCreator {

    companion object {

        fun createGallery(context: Context, galleryContainer: View, articleContent: Content?, fullScreen: Boolean, position: Int) {
            articleContent?.let {

                var adapter: GalleryAdapter? = null
                val medias = articleContent.media
                medias?.let {
                    galleryContainer.findViewById<ViewPager>(R.id.multimediaPager).apply {
                        // Fullscreen fills the parent; otherwise the height is three quarters of
                        // the x value from Utils.getDisplaySize, e.g. 1080 gives 810.
                        layoutParams.height = if (fullScreen) ViewGroup.LayoutParams.MATCH_PARENT else Utils.getDisplaySize(context).x * 3 / 4
                    }
                    // The adapter gets its own mutable list of the media and an empty callback;
                    // the page listener reads media back from this adapter.
                    adapter = GalleryAdapter(context, medias.toMutableList(), fullScreen, { })

                    galleryContainer.findViewById<ViewPager>(R.id.multimediaPager).adapter = adapter
                    // The counter always starts at "1 di N"; for a start position other than 0 it
                    // is only corrected when onPageSelected runs.
                    galleryContainer.findViewById<RepTextView>(R.id.gallery_counter_tv).text = "1 di ${medias.size}"

                    // The listener is added before setCurrentItem below, so the initial jump can
                    // reach it too.
                    galleryContainer.findViewById<ViewPager>(R.id.multimediaPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

                        override fun onPageScrolled(pagePosition: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                        override fun onPageScrollStateChanged(state: Int) {}

                        override fun onPageSelected(page: Int) {

                            galleryContainer.findViewById<RepTextView>(R.id.gallery_counter_tv).text = "${page + 1} di ${medias.size}"
                            galleryContainer.findViewById<ImageButton>(R.id.buttonPrev).isEnabled = true
                            galleryContainer.findViewById<ImageButton>(R.id.buttonNext).isEnabled = true

                            // The selected page indexes adapter.media, so the caption matches the
                            // page shown.
                            composeInfoContainer(context, galleryContainer, adapter?.media?.get(page), fullScreen)

                            // Both buttons are re-enabled first and then disabled at the ends,
                            // e.g. with 5 media page 4 disables Next; a single medium disables
                            // both.
                            if (page == 0) galleryContainer.findViewById<ImageButton>(R.id.buttonPrev).isEnabled = false
                            if (page == medias.size - 1) galleryContainer.findViewById<ImageButton>(R.id.buttonNext).isEnabled = false
                        }
                    })

                    galleryContainer.findViewById<ViewPager>(R.id.multimediaPager).setCurrentItem(position, false)
                    // Initial edge state, e.g. position 0 of 3 leaves Prev disabled and Next
                    // enabled.
                    galleryContainer.findViewById<ImageButton>(R.id.buttonPrev).isEnabled = position > 0
                    galleryContainer.findViewById<ImageButton>(R.id.buttonNext).isEnabled = position < medias.size - 1

                    // Sets the caption for the start page even if no page-change callback fires.
                    composeInfoContainer(context, galleryContainer, adapter?.media?.get(position), fullScreen)

                    galleryContainer.findViewById<ImageButton>(R.id.buttonPrev).setOnClickListener {
                        // The disabled state at page 0 is what keeps this from requesting index
                        // -1; Next relies on the same at the last page.
                        galleryContainer.findViewById<ViewPager>(R.id.multimediaPager).setCurrentItem(galleryContainer.findViewById<ViewPager>(R.id.multimediaPager).currentItem - 1, true)
                    }
                    galleryContainer.findViewById<ImageButton>(R.id.buttonNext).setOnClickListener {
                        galleryContainer.findViewById<ViewPager>(R.id.multimediaPager).setCurrentItem(galleryContainer.findViewById<ViewPager>(R.id.multimediaPager).currentItem + 1, true)
                    }

                    if (fullScreen) {
                        galleryContainer.findViewById<ImageButton>(R.id.fullScreen).visibility = View.GONE
                        galleryContainer.findViewById<ImageButton>(R.id.share).visibility = View.GONE
                    } else {
                        galleryContainer.findViewById<ImageButton>(R.id.fullScreen).visibility = View.VISIBLE
                        galleryContainer.findViewById<ImageButton>(R.id.fullScreen).setOnClickListener {
                            val intent = Intent(context, GalleryActivity::class.java)
                            // The position is read when the button is clicked, so the fullscreen
                            // gallery opens on the page being viewed.
                            intent.putExtra(GalleryActivity.CONTENT_KEY, articleContent as Serializable?)
                            intent.putExtra(GalleryActivity.POSITION_KEY, galleryContainer.findViewById<ViewPager>(R.id.multimediaPager).currentItem)
                            context.startActivity(intent)
                        }
                        galleryContainer.findViewById<ImageButton>(R.id.share).visibility = View.VISIBLE
                        galleryContainer.findViewById<ImageButton>(R.id.share).setOnClickListener {
                            // Shares the article's href and title, not the current medium.
                            ShareReceiver.share(context, articleContent.href, articleContent.title)
                        }
                    }
                }

            }
        }

        /**
         * All work runs inside the callback given to PreferencesManager.getRemoteConfig, using the
         * config it supplies to pick the medium's credit.
         */
        fun composeInfoContainer(context: Context, container: View, medium: NewsItem.NewsMedia?, fullScreen: Boolean) {

            PreferencesManager.getRemoteConfig(context) { config ->
                medium?.also { medium ->
                    val credits = medium.getAvailableCredit(config)?.let { "(" + Html.fromHtml(it) + ")" }

                    // With a summary the text is the credits line, if any, then the summary with
                    // HTML stripped, e.g. credit "X" and summary "<b>Y</b>" give "(X)\nY"; with no
                    // summary it is the credits alone, which may be null.
                    container.findViewById<RepTextView>(R.id.summary).text = if (!TextUtils.isEmpty(medium.summary))
                        (if (!TextUtils.isEmpty(credits)) credits + "\n" else "") + Html.fromHtml(medium.summary).toString()
                    else credits
                }

                // The info button shows only in fullscreen when the medium has a summary or a
                // credit; a null medium always hides it.
                container.findViewById<ImageButton>(R.id.info).visibility = when {
                    fullScreen -> when {
                        !TextUtils.isEmpty(medium?.summary) -> View.VISIBLE
                        !TextUtils.isEmpty(medium?.getAvailableCredit(config)) -> View.VISIBLE
                        else -> View.GONE
                    }
                    else -> View.GONE
                }
                container.findViewById<ImageButton>(R.id.info).setOnClickListener {
                    // Toggles the info panel; each call replaces the previous click listener.
                    container.findViewById<RelativeLayout>(R.id.infoContainer).run { visibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE }
                }
            }
        }
    }
}
