/*
 * Covers the local-edition carousel cell and the section link of feed blocks on the Rit face of
 * the cube. openHome opens that face, waits until the feed holds an advertising item, and stores
 * the list and its items for the tests to search. signIn registers a login for this device on the
 * test gateway, then runs the app's own login. Tests find cells by layout and type, then check
 * their views, the dialogs they open and the preferences they write.
 */
package it.calrenex.rep.ui.adapter

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.adv.model.AdvArticle
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.newsfeed.Article.CategoryLayout
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.fragment.Cube
import it.calrenex.rep.ui.fragment.MainFragment.Companion.Face
import it.calrenex.rep.ui.fragment.NewsfeedFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import it.calrenex.rep.RepTestRunner
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** B12 the local-edition carousel and its chooser, B13 the "go to section" link of a block. */
@RunWith(RepTestRunner::class)
class RitArticlesAdapterTest {

    /**
     * Filled by openHome; each test must call it before reading these fields.
     */
    private lateinit var list: RecyclerView
    private lateinit var items: List<Article>

    private fun openHome() {
        val feed = Cube.face(Cube.open(Face.Rit)).detailFragment as NewsfeedFragment
        // The wait ends only once an AdvArticle is in the list, so the indexes taken later come
        // from a list that already includes it.
        assertTrue(AppHost.idleUntil { feed.adapter!!.items.any { it is AdvArticle } })
        list = feed.requireView().findViewById(R.id.list)
        // Casts every item to Article; an item of any other type would throw ClassCastException
        // here.
        items = feed.adapter!!.items.map { it as Article }
    }

    /** Signs this device in on the gateway's login page, then lets the app log in as it does at start. */
    private fun signIn() {
        // Builds a URL-encoded form body in which each value is encoded and the keys are not, with
        // pairs joined by "&". dev_id carries this device's stored UUID, so the app's later login
        // is made for the same device.
        val form = mapOf("user" to "mario.rossi@calrenex.it", "password" to "rep2024", "dev_id" to PreferencesManager.getUUID(Cube.app))
            .entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }
        (URL("${Cube.base}/gw/wi/dev.login").openConnection() as HttpURLConnection).run {
            // Redirects are not followed, so the 303 answer itself can be asserted.
            instanceFollowRedirects = false
            doOutput = true
            // Setting doOutput turns the request into a POST; writing the body sends it, and
            // reading responseCode waits for the answer.
            outputStream.use { it.write(form.toByteArray()) }
            assertEquals(303, responseCode)
        }
        // Runs the same login the app runs at start; the wait then holds until the logged-in user
        // reports isLogged.
        RepApplication.instance.executeLogin()
        assertTrue(AppHost.idleUntil { RepApplication.instance.loggedInUser?.isLogged == true })
    }

    @Test
    fun localEditionChooserKeepsTheEditionPicked() {
        signIn()
        openHome()
        val cell = Cube.row(list, items.indexOfFirst { it.layout == CategoryLayout.localEdition })
        // The pager uses an InfinitePagerAdapter, whose realCount is the number of editions behind
        // the wrapped pages: 3 here, matching the three choices in the dialog.
        assertEquals(3, cell.findViewById<ViewPager>(R.id.pagerLocalEdition).adapter.let { (it as InfinitePagerAdapter).realCount })

        cell.findViewById<TextView>(R.id.textLocalEditionTitle).performClick()
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf("ROMA", "MILANO", "NAPOLI"), (0 until chooser.listView.adapter.count).map { chooser.listView.adapter.getItem(it) })
        // Position 1 is the second entry, MILANO; the preference stores the edition key
        // rep-milano, not the label shown.
        chooser.listView.performItemClick(null, 1, 1)

        assertEquals("rep-milano", PreferencesManager.getLocalEdition(Cube.app))
        assertEquals("MILANO", cell.findViewById<TextView>(R.id.textLocalEditionSelect).text.toString())
    }

    @Test
    fun localEditionChooserAsksAUserWhoIsNotLoggedInToLogIn() {
        openHome()
        val cell = Cube.row(list, items.indexOfFirst { it.layout == CategoryLayout.localEdition })

        cell.findViewById<TextView>(R.id.textLocalEditionTitle).performClick()

        assertTrue(AppHost.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(Cube.app.getString(R.string.login_required_message), prompt.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // For a user who is not logged in, tapping the title stores no edition.
        assertEquals("", PreferencesManager.getLocalEdition(Cube.app))
    }

    @Test
    fun goToSectionLinkOfABlockOpensItsSection() {
        openHome()
        // indexOfLast picks the last vaschette cell of the sport block, the one that carries the
        // link; the last test checks that the first cell of the block does not.
        val last = items.indexOfLast { it.type.value == "from-sport" && it.layout == CategoryLayout.vaschette }
        val link = Cube.row(list, last).findViewById<TextView>(R.id.goToSection)
        assertEquals("Vai alla sezione Sport", link.text.toString())

        link.performClick()

        // The opened fragment is checked by its service tag, then the wait holds until the new
        // feed has at least one item.
        val sport = Cube.follow(NewsfeedFragment::class.java).fragment as NewsfeedFragment
        assertEquals(1203, sport.service!!.tag)
        assertTrue(AppHost.idleUntil { sport.adapter!!.itemCount > 0 })
    }

    @Test
    fun onlyTheLastCellOfABlockCarriesTheLink() {
        openHome()
        val first = items.indexOfFirst { it.type.value == "from-sport" && it.layout == CategoryLayout.vaschette }

        // GONE rather than INVISIBLE, so the first cell keeps no space for the link.
        assertEquals(View.GONE, Cube.row(list, first).findViewById<TextView>(R.id.goToSection).visibility)
    }
}
