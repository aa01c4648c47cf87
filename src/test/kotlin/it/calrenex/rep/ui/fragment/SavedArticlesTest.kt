package it.calrenex.rep.ui.fragment

import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.UserHost
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.ui.adapter.BaseArticlesAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** J1: the save button of the Rit feed's articles: saves on the Parse user, a second touch unsaves. */
@RunWith(RepTestRunner::class)
class SavedArticlesTest {

    private val app = RuntimeEnvironment.getApplication()

    /** The Rit home feed, open. */
    private fun ritFeed() = UserHost.tabList(UserHost.openFace(MainFragment.Companion.Face.Rit))

    /** Whether the screen shows [text] (or, with [shown] false, no longer shows it) as the app's time passes. */
    private fun shows(text: String, shown: Boolean = true) =
        AppHost.advanceUntil { AppHost.visibleTexts(AppHost.topActivity()!!).contains(text) == shown }

    @Test
    fun signedInReaderSavesAndUnsavesAnArticleFromTheFeed() {
        UserHost.signUp()
        val feed = ritFeed()
        val position = UserHost.firstSaveable(feed)
        val article = (feed.adapter as BaseArticlesAdapter).items[position] as Article
        UserHost.touchSave(feed, position)
        UserHost.awaitStored { it.getJSONObject("SavedArticles").has(article.id) }
        assertTrue(shows(app.getString(R.string.articolo_salvato)))
        // Material holds a Snackbar queued behind another by a weak reference only: the first goes before the second.
        assertTrue(shows(app.getString(R.string.articolo_salvato), shown = false))

        UserHost.touchSave(feed, position)
        UserHost.awaitStored { !it.getJSONObject("SavedArticles").has(article.id) }
        assertTrue(shows(app.getString(R.string.articolo_rimosso)))
    }

    @Test
    fun savingWithoutSigningInAsksToSignIn() {
        UserHost.anonymous()
        val feed = ritFeed()
        UserHost.touchSave(feed, UserHost.firstSaveable(feed))
        AppHost.idle()
        assertEquals(app.getString(R.string.login_required_message), UserHost.dialogMessage())
        AppHost.advance(500)
        assertFalse(UserHost.storedUser().getJSONObject("SavedArticles").keys().hasNext())
    }
}
