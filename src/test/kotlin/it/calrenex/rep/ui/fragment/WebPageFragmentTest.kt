package it.calrenex.rep.ui.fragment

import android.webkit.WebView
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.fragment.MainFragment.Companion.Face
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import it.calrenex.rep.RepTestRunner
import org.robolectric.Shadows.shadowOf

/** B10 a web page service. */
@RunWith(RepTestRunner::class)
class WebPageFragmentTest {

    @Test
    fun chiSiamoTabShowsItsPageInAWebView() {
        val page = Cube.tap(Cube.face(Cube.open(Face.Rep)), "Chi siamo") as WebPageFragment

        val web = page.requireView().findViewById<WebView>(R.id.web_view)
        assertEquals("${Cube.base}/rep.calrenex.it/pages/chi-siamo.html", shadowOf(web).lastLoadedUrl)
        assertEquals(true, web.settings.javaScriptEnabled)
    }

    @Test
    fun pageServiceWithoutAnAddressLeavesTheWebViewEmpty() {
        val service = Cube.service("""{"name":"Chi siamo","tag":2601,"type":"webpage","storyboard":"WebPage","subservices":[]}""")

        val screen = AppHost.launch(DetailActivity::class.java, DetailActivity.composeMainDetailsExtra(WebPageFragment.getInstance(service), Cube.app))

        assertNull(shadowOf(screen.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }
}
