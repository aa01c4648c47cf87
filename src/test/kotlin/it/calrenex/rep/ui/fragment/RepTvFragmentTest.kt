/*
 * Checks the RepTV list fragment against the test server. Opened from the face, the list must put
 * a live item first and request the reptv search with 20 rows. A tapped video must then open in
 * DetailActivity with that Article in its arguments. A category service built inline with cat_id
 * 399 must end with an empty list and the refresh spinner stopped. Both tests wait with
 * AppHost.idleUntil because the fragment loads its feed in the background.
 */
package it.calrenex.rep.ui.fragment

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.newsfeed.Article.CategoryLayout
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.fragment.MainFragment.Companion.Face
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import it.calrenex.rep.RepTestRunner

/** B6 the RepTV list with its live rows. */
@RunWith(RepTestRunner::class)
class RepTvFragmentTest {

    @Test
    fun repTvFaceListsTheLiveVideosFirstAndOpensAVideo() {
        val tv = Cube.face(Cube.open(Face.RepTv)).detailFragment as RepTvFragment
        // The wait is for the first item's layout to be repTvLive, not just for any item, so the
        // live row is already at the top when items is read.
        assertTrue(AppHost.idleUntil { (tv.adapter!!.items.firstOrNull() as? Article)?.layout == CategoryLayout.repTvLive })
        val items = tv.adapter!!.items.map { it as Article }

        assertEquals("In diretta: la conferenza stampa", items[0].headline)
        assertTrue(Cube.requests("/video.calrenex.it/fast_search2/search?domain=reptv&rows=20") > 0)
        // indexOfFirst gives -1 when the headline is absent, so video > 0 proves both that the
        // video is listed and that it comes after the live row.
        val video = items.indexOfFirst { it.headline == "Incendio in centro: le immagini" }
        assertTrue(video > 0)

        Cube.row(tv.requireView().findViewById<RecyclerView>(R.id.list), video).performClick()

        val screen = Cube.newestScreen()!!
        assertEquals(DetailActivity::class.java.name, screen.component!!.className)
        val shown = screen.getBundleExtra(DetailActivity.FRAGMENT_ARGUMENTS)!!
        // The Article is matched by href across every extra in the bundle, so the check does not
        // depend on which key the activity stores it under.
        assertTrue(shown.keySet().any { (shown.get(it) as? Article)?.href == items[video].href })
    }

    @Test
    fun categoryWithNoVideosShowsAnEmptyListAndStopsTheSpinner() {
        val service = Cube.service("""{"name":"Moda","tag":3399,"type":"reptv","storyboard":"RepTV","subservices":[],
            "url":"${Cube.base}/video.calrenex.it/fast_search2/search","urlParams":{"cat_id":"399","domain":"reptv"},
            "mime_type_override":"application/repubblicatv+xml"}""")

        val screen = AppHost.launch(DetailActivity::class.java, DetailActivity.composeMainDetailsExtra(RepTvFragment.getInstance(service), Cube.app))

        val tv = screen.fragment as RepTvFragment
        val swipe = tv.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe)
        // Both the request and the stopped spinner are awaited, so the zero count is read only
        // after the empty response has been handled.
        assertTrue(AppHost.idleUntil { Cube.requests("/video.calrenex.it/fast_search2/search?domain=reptv&cat_id=399") > 0 && !swipe.isRefreshing })
        assertEquals(0, tv.adapter!!.itemCount)
        assertFalse(swipe.isRefreshing)
    }
}
