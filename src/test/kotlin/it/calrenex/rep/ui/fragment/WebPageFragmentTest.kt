/*
 * Tests WebPageFragment, which shows a web page service in a WebView. The Rep face's "Chi siamo"
 * tab must load its page with JavaScript enabled. Back must step back through the WebView's
 * history before an exit dialog appears. A service with no url must load nothing. Robolectric's
 * WebView shadow records the last loaded URL and holds a history that the test fills itself.
 */
package it.calrenex.rep.ui.fragment

import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.fragment.MainFragment.Companion.Face
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import it.calrenex.rep.RepTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** B10 a web page service. */
@RunWith(RepTestRunner::class)
class WebPageFragmentTest {

    @Test
    fun chiSiamoTabShowsItsPageInAWebView() {
        val page = Cube.tap(Cube.face(Cube.open(Face.Rep)), "Chi siamo") as WebPageFragment

        val web = page.requireView().findViewById<WebView>(R.id.web_view)
        // The expected URL is the page on the test server base, so the service's url is loaded
        // exactly as configured.
        assertEquals("${Cube.base}/rep.calrenex.it/pages/chi-siamo.html", shadowOf(web).lastLoadedUrl)
        assertEquals(true, web.settings.javaScriptEnabled)
    }

    @Test
    fun backStepsBackInThePageThenAsksBeforeLeaving() {
        val screen = Cube.open(Face.Rep)
        val page = Cube.tap(Cube.face(screen), "Chi siamo") as WebPageFragment
        val web = page.requireView().findViewById<WebView>(R.id.web_view)
        val landing = shadowOf(web).lastLoadedUrl
        // The WebView's history as a real one keeps it: the landing page, then a link followed in it.
        shadowOf(web).pushEntryToHistory(landing)
        shadowOf(web).pushEntryToHistory("${Cube.base}/rep.calrenex.it/pages/contatti.html")
        // exitAsked scans every dialog shown so far for an AlertDialog that is still showing the
        // exit question.
        val exitAsked = { ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().any { it.isShowing &&
            it.findViewById<TextView>(android.R.id.message)?.text.toString() == "Vuoi uscire dall'applicazione?" } }

        // With two history entries, the first Back steps back to landing and shows no dialog.
        screen.onBackPressed()
        assertEquals(landing, web.url)
        assertFalse(exitAsked())

        // At the first history entry the WebView cannot go back, so the second Back stays on
        // landing and raises the exit question instead.
        screen.onBackPressed()
        assertEquals(landing, web.url)
        assertEquals(true, exitAsked())
    }

    @Test
    fun pageServiceWithoutAnAddressLeavesTheWebViewEmpty() {
        // This service JSON has no "url" key, so the fragment has no address to load.
        val service = Cube.service("""{"name":"Chi siamo","tag":2601,"type":"webpage","storyboard":"WebPage","subservices":[]}""")

        val screen = AppHost.launch(DetailActivity::class.java, DetailActivity.composeMainDetailsExtra(WebPageFragment.getInstance(service), Cube.app))

        assertNull(shadowOf(screen.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }
}
