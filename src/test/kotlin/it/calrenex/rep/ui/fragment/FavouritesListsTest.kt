/*
 * Saves an item as a signed-up user, then checks that the Preferiti tab of the face lists it,
 * using UserHost helpers that sign up, open a face, touch rows and wait on the stored JSON. The
 * stored data holds SavedArticles and SavedVideos objects keyed by item id. Each test waits on
 * that storage before looking at a list, because the save is not done when the click returns.
 */
package it.calrenex.rep.ui.fragment

import android.content.DialogInterface
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.UserHost
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.adapter.BaseArticlesAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** J2: the "Preferiti" tabs of the Rit and RepTV faces list what the reader saved, and delete after confirming. */
@RunWith(RepTestRunner::class)
class FavouritesListsTest {

    private fun list(screen: Fragment) = screen.requireView().findViewById<RecyclerView>(R.id.list)

    /**
     * Keeps only the Article items, skipping any other kinds the adapter mixes in.
     */
    private fun articles(list: RecyclerView) = (list.adapter as BaseArticlesAdapter).items.filterIsInstance<Article>()

    @Test
    fun articleSavedInTheRitFeedIsListedAndDeletedAfterConfirming() {
        UserHost.signUp()
        val tabs = UserHost.openFace(MainFragment.Companion.Face.Rit)
        val feed = UserHost.tabList(tabs)
        val position = UserHost.firstSaveable(feed)
        val article = (feed.adapter as BaseArticlesAdapter).items[position] as Article
        UserHost.touchSave(feed, position)
        // Waits for the save to reach storage before switching tab, so the favourites list is
        // built with the item in it.
        UserHost.awaitStored { it.getJSONObject("SavedArticles").has(article.id) }

        val favourites = UserHost.selectTab(tabs, 1500)
        val saved = list(favourites)
        AppHost.idle()
        assertEquals(listOf(article.id), articles(saved).map { it.id })
        UserHost.row(saved, 0).performLongClick()
        AppHost.idle()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.remove_from_favorites_message), UserHost.dialogMessage())
        // Cancelling must keep the item, so there is still one article.
        UserHost.answerDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(1, articles(saved).size)

        UserHost.row(saved, 0).performLongClick()
        AppHost.idle()
        UserHost.answerDialog(DialogInterface.BUTTON_POSITIVE)
        // Confirming removes the id from storage; after that the list empties and the no-content
        // text shows.
        UserHost.awaitStored { !it.getJSONObject("SavedArticles").has(article.id) }
        AppHost.advance(200)
        assertTrue(articles(saved).isEmpty())
        assertEquals(View.VISIBLE, favourites.requireView().findViewById<View>(R.id.noContentText).visibility)
    }

    @Test
    fun videoSavedOnItsPageIsListedInRepTvFavouritesOnly() {
        UserHost.signUp()
        val tabs = UserHost.openFace(MainFragment.Companion.Face.RepTv)
        val feed = UserHost.tabList(tabs)
        // Live items are skipped and the first non-live item is used; the cast assumes every
        // adapter item is an Article.
        val position = (feed.adapter as BaseArticlesAdapter).items.indexOfFirst { (it as Article).layout != Article.CategoryLayout.repTvLive }
        val video = (feed.adapter as BaseArticlesAdapter).items[position] as Article
        UserHost.row(feed, position).performClick()
        val page = AppHost.followStartedActivities() as DetailActivity
        AppHost.advanceUntil { page.findViewById<View>(R.id.buttonSaveArticle) != null }
        page.findViewById<View>(R.id.buttonSaveArticle).performClick()
        val stored = UserHost.awaitStored { it.getJSONObject("SavedVideos").has(video.id) }
        // A video is stored under SavedVideos only, never under SavedArticles.
        assertFalse(stored.getJSONObject("SavedArticles").has(video.id))

        // Finishing the video page returns to the face's tabs before the favourites tab is
        // selected.
        page.finish()
        val favourites = list(UserHost.selectTab(tabs, 3500))
        AppHost.idle()
        assertEquals(listOf(video.id), articles(favourites).map { it.id })
        assertTrue(AppHost.visibleTexts(UserHost.row(favourites, 0)).contains(video.headline))
    }
}
