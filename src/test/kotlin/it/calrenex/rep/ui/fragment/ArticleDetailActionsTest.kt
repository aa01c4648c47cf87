/*
 * Runs reader actions on an open article screen against the local content server: share, vote from
 * the star box or the options bar, save, comments, related and recommended items, and spoken
 * audio. Each test opens an article through ArticleScreen.open and taps views as a user would. It
 * then checks the intents started, the dialogs shown, the drawables set, and what the server or
 * the stored favourites now hold. votes reads the server's rating sum and count before and after a
 * vote so the expected average can be worked out. stars rounds that average the way the rating bar
 * shows it. Tests that need a signed-in reader call UserHost.signUp before opening the article.
 */
package it.calrenex.rep.ui.fragment

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.UserHost
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.player.MediaHost
import it.calrenex.rep.ui.activity.WebViewActivity
import it.calrenex.rep.ui.widget.RepRatingView
import it.calrenex.rep.utils.ArticleMetadata
import it.calrenex.rep.utils.FavoritesUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.net.URL
import java.net.URLEncoder

/** What a reader does on an open article: share, vote, comments, related items, listen, save. */
@RunWith(RepTestRunner::class)
class ArticleDetailActionsTest {

    /**
     * Path without a host; ArticleScreen.HOST is put in front wherever a full address is compared.
     */
    private val fire = "www.calrenex.it/cronaca/2024/05/02/news/incendio_nel_centro_storico-1001/"

    @Test
    fun shareOffersTheArticleAddress() {
        val article = ArticleScreen.open(fire, "Incendio nel centro storico")

        article.findViewById<View>(R.id.shareButton).performClick()

        // Drains the started intents up to the first chooser, since other activities may have been
        // started before it; first throws NoSuchElementException if none of them is a chooser.
        val chooser = generateSequence { shadowOf(ArticleScreen.app).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is the full article address, a blank line, then the app's share message.
        assertEquals(ArticleScreen.HOST + fire + "\n\n" + article.getString(R.string.shared_message), send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Incendio nel centro storico, evacuato un palazzo", send.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun repArticleShowsTheAverageAndItsStarsSendTheVote() {
        val path = "rep.calrenex.it/politica/2024/05/01/news/intervista_alla_ministra-2002/"
        // Read before the article opens, so the expected totals include votes left by earlier
        // tests.
        val (sum, count) = votes(path)
        val article = ArticleScreen.open(path, "Vota questo articolo")
        val rating = article.findViewById<RepRatingView>(R.id.ratingView)
        // Example: a sum of 17 over a count of 4 averages 4.25; 4.25 × 2 = 8.5 rounds to 9, which
        // the bar shows as 4.5 stars.
        assertTrue(AppHost.idleUntil { rating.rating == stars(sum.toFloat() / count) })

        // The fifth star, at child index 4, sends a vote of 5, so the server's sum grows by 5 and
        // its count by 1.
        article.findViewById<ViewGroup>(R.id.starContainer).getChildAt(4).performClick()

        assertTrue(AppHost.idleUntil { ArticleScreen.shows(article, article.getString(R.string.rating_success)) })
        assertEquals(sum + 5 to count + 1, votes(path))
    }

    @Test
    fun signedInReaderVotesFromTheOptionsBar() {
        val path = "www.calrenex.it/opinioni/2024/05/03/news/il_commento-1007/"
        UserHost.signUp()
        val (sum, count) = votes(path)
        val article = ArticleScreen.open(path, "Il coraggio delle scelte difficili")

        article.findViewById<View>(R.id.ratingView).performClick()
        val stars = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 3 of the dialog's list is a four-star vote, as the sum + 4 checked below shows.
        stars.listView.performItemClick(null, 3, 3)

        // Polls the server itself, so the check passes only once the vote is stored there.
        assertTrue(AppHost.idleUntil { votes(path) == sum + 4 to count + 1 })
        val rating = article.findViewById<RepRatingView>(R.id.ratingView)
        assertTrue(AppHost.idleUntil { rating.rating == stars((sum + 4f) / (count + 1)) })
    }

    @Test
    fun withoutSignInSavingAndVotingAskToLogIn() {
        val article = ArticleScreen.open(fire, "Incendio nel centro storico")

        // Both buttons must show the same login prompt; each prompt is dismissed so that, on the
        // next pass, the wait sees only the new dialog as showing.
        for (button in listOf(R.id.buttonSaveArticle, R.id.ratingView)) {
            article.findViewById<View>(button).performClick()
            assertTrue(AppHost.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
            val prompt = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(article.getString(R.string.login_required_message), messageOf(prompt))
            prompt.dismiss()
        }
        // Nothing was saved: the Rit column's favourites hold no entry for the article's full
        // address.
        assertFalse(FavoritesUtils.getArticleListFormFavorites(ritColumn()).any { it.href == ArticleScreen.HOST + fire })
    }

    @Test
    fun signedInReaderSavesTheArticle() {
        UserHost.signUp()
        val article = ArticleScreen.open(fire, "Incendio nel centro storico")
        val save = article.findViewById<ImageView>(R.id.buttonSaveArticle)
        // Clicking before a listener is attached would do nothing, so the test waits for the
        // listener first.
        assertTrue(AppHost.idleUntil { save.hasOnClickListeners() })

        save.performClick()

        // The local favourites change at once; the remote store is checked afterwards through
        // awaitStored, under key 1001, the id at the end of the article path.
        assertTrue(FavoritesUtils.getArticleListFormFavorites(ritColumn()).any { it.href == ArticleScreen.HOST + fire })
        assertEquals(R.drawable.save_plus_blue, shadowOf(save.drawable).createdFromResId)
        assertTrue(UserHost.awaitStored { it.getJSONObject(ritColumn()).has("1001") }.getJSONObject(ritColumn()).has("1001"))
    }

    @Test
    fun commentsOpenTheArticlePageWhereTheAuthorAllowsThem() {
        val closed = ArticleScreen.open(fire, "Incendio nel centro storico")
        // The fire article keeps its comment button GONE, while the opinion article opened below
        // shows one.
        assertEquals(View.GONE, closed.findViewById<View>(R.id.commentButton).visibility)

        val article = ArticleScreen.open("www.calrenex.it/opinioni/2024/05/03/news/il_commento-1007/", "Il coraggio delle scelte difficili")
        article.findViewById<View>(R.id.commentButton).performClick()

        // The comments screen is a WebViewActivity titled with the article headline; it carries
        // the author in its metadata and loads the article's own page.
        val comments = AppHost.followStartedActivities() as WebViewActivity
        assertEquals("Il coraggio delle scelte difficili", comments.title.toString())
        val metadata = comments.intent.getSerializableExtra(WebViewActivity.ARTICLE_METADATA_KEY) as ArticleMetadata
        assertEquals("paolo.rossi", metadata.authorId)
        val page = comments.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(ArticleScreen.HOST + "www.calrenex.it/opinioni/2024/05/03/news/il_commento-1007/", shadowOf(page).lastLoadedUrl)
    }

    @Test
    fun relatedArticleOpensInItsOwnScreen() {
        // The wait text is the related item's headline, so the tap below runs only once the
        // related block has been drawn.
        val article = ArticleScreen.open(fire, "Roma, riapre il mercato coperto")

        ArticleScreen.click(article, "Roma, riapre il mercato coperto")

        val related = ArticleScreen.next("Roma: la notizia del giorno dalla redazione locale.")
        assertTrue(related.fragment is ArticleFragment)
    }

    @Test
    fun recommendationsShowUnderTheArticleAndOpenInTheApp() {
        val article = ArticleScreen.open(fire, "Incendio nel centro storico")
        assertTrue(AppHost.idleUntil { ArticleScreen.shows(article, article.getString(R.string.taboola_header_title_article)) })
        // The recommendations request must name this article's id and the below-article placement;
        // requested counts only requests sent since appStarted.
        assertTrue(ArticleScreen.requested("GET /taboola/recommendations.get?") { it.contains("source.id=1001") && it.contains("source.placement=below-article") })

        ArticleScreen.click(article, "Derby, gli highlights")

        val video = ArticleScreen.next("I gol e le azioni più belle")
        assertTrue(video.fragment is ArticleFragment)
    }

    @Test
    fun audioButtonPlaysAndStopsTheSpokenArticle() {
        val audio = ArticleScreen.HOST + "media/audio/tono-la.wav"
        // Registers a 3000 ms clip for the audio address with the media player shadow, so the
        // player can prepare and play that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), ShadowMediaPlayer.MediaInfo(3000, 0))
        val article = ArticleScreen.open("rep.calrenex.it/cultura/2024/05/03/news/i_libri_della_settimana-2004/", "I libri della settimana")
        val button = article.findViewById<ImageView>(R.id.buttonAudio)
        assertEquals(View.VISIBLE, button.visibility)

        button.performClick()
        // Idling lets playback start from the tap before the state checks.
        AppHost.idle()

        assertTrue(article.audioContentIsPlaying)
        assertEquals(R.drawable.audio_close_rep, shadowOf(button.drawable).createdFromResId)
        assertTrue(AppHost.idleUntil { ArticleScreen.shows(article, "Ascolta: i libri della settimana") })
        val service = MediaHost.playerService()
        assertTrue(service.isPlaying)

        // A second tap stops the audio and takes the player bar away
        button.performClick()
        // 400 ms gives the player bar time to collapse to a height of 0.
        AppHost.advance(400)
        assertFalse(article.audioContentIsPlaying)
        assertFalse(service.isPlaying)
        assertEquals(R.drawable.audio, shadowOf(button.drawable).createdFromResId)
        assertEquals(0, article.findViewById<View>(R.id.containerPlayer).height)

        // and a third plays it again
        button.performClick()
        // Waits on the service fetched after the first tap, so this also checks that playback
        // restarts in that same service.
        assertTrue(AppHost.idleUntil { service.isPlaying })
        assertTrue(article.audioContentIsPlaying)
        assertEquals(R.drawable.audio_close_rep, shadowOf(button.drawable).createdFromResId)
    }

    /** The Parse column of the Rit favourites, as the config names it. */
    private fun ritColumn() = PreferencesManager.getRemoteConfig(ArticleScreen.app).ritService!!.params!!["parseFieldId"] as String

    /** [average] as a rating bar of half stars shows it. */
    private fun stars(average: Float) = Math.round(average * 2) / 2f

    /** The sum and count of the votes the content server holds for the article at [path]. */
    private fun votes(path: String): Pair<Int, Int> {
        // The rating endpoint takes the article's full address, URL-encoded, in geturl; the answer
        // is read as plain text.
        val url = ArticleScreen.HOST + "rep.calrenex.it/ws/rating?geturl=" + URLEncoder.encode(ArticleScreen.HOST + path, "UTF-8")
        val json = URL(url).readText()
        // Pulls an integer field with a regex rather than a JSON parser; !! fails the test if a
        // key is missing.
        fun number(key: String) = Regex("\"$key\"\\s*:\\s*(\\d+)").find(json)!!.groupValues[1].toInt()
        // The first value is the sum of all votes, the second the number of votes.
        return number("SommaVoti") to number("TotVoti")
    }

    /**
     * Null when the dialog has no message view, which makes the equality check fail rather than
     * throw.
     */
    private fun messageOf(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)?.text?.toString()
}
