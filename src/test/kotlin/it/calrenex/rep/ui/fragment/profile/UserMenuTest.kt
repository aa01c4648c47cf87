/*
 * Tests the user menu row by row. It checks which rows a signed-in or anonymous reader sees, what
 * each row opens, and what the header's account button does when the app has no profile. rowTexts
 * flattens the visible texts of every bound row so tests can check content and order. When a row
 * leaves for another activity, the test reads the next started intent from the Robolectric
 * application shadow. Otherwise UserHost.touchMenuRow hands back the fragment the row opened.
 */
package it.calrenex.rep.ui.fragment.profile

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.TestRepApplication
import it.calrenex.rep.UserHost
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.activity.OnBoardingActivity
import it.calrenex.rep.ui.activity.OnBoardingChooseActivity
import it.calrenex.rep.ui.fragment.FaceTabFragment
import it.calrenex.rep.ui.fragment.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** K1: the user menu, opened with the header's account button; each row does what its type says. */
@RunWith(RepTestRunner::class)
class UserMenuTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Rows are bound one by one and their texts joined in order, so shown.first() is the first
     * text of the first row.
     */
    private fun rowTexts(rows: RecyclerView) = (0 until rows.adapter!!.itemCount).flatMap { AppHost.visibleTexts(UserHost.row(rows, it)) }

    @Test
    fun signedInReaderOpensProfileVersionAndPurchasePagesFromTheMenu() {
        UserHost.signUp("Anna", "Verdi")
        val rows = UserHost.openUserMenu()
        val shown = rowTexts(rows)
        // The greeting is the hi_profile string filled with first and last name joined by a space.
        assertEquals(app.getString(R.string.hi_profile, "Anna Verdi"), shown.first())
        assertTrue(shown.contains("Il mio profilo"))
        assertFalse(shown.contains("Accedi o registrati"))

        val profile = UserHost.touchMenuRow(rows, "Il mio profilo") as ProfiloWebFragment
        val loaded = shadowOf(profile.requireView().findViewById<WebView>(R.id.web_view)).lastLoadedUrl
        // The loaded URL is passed as the assertion message so a failure shows what was actually
        // loaded.
        assertTrue(loaded, loaded.startsWith("http://127.0.0.1:${TestRepApplication.server.port()}/gw/wi/dev.profilo?"))
        // The device UUID is Uri-encoded before the search, because that is how it appears in the
        // query string.
        assertTrue(loaded, loaded.contains("dev_id=" + Uri.encode(PreferencesManager.getUUID(app))))

        val version = UserHost.touchMenuRow(rows, "Versione") as PropertyDefinitionFragment
        // The versionCode from the package manager is the value the Versione page must show.
        val versionCode = app.packageManager.getPackageInfo(app.packageName, 0).versionCode.toString()
        assertEquals("Versione dell'app", version.requireView().findViewById<TextView>(R.id.title).text.toString())
        assertEquals(versionCode, version.requireView().findViewById<TextView>(R.id.value).text.toString())
        assertEquals("Comunicalo all'assistenza se ti viene chiesto.",
            version.requireView().findViewById<TextView>(R.id.descriptionValue).text.toString())

        assertTrue(UserHost.touchMenuRow(rows, "Abbonati") is ProductPurchaseFragment)
    }

    @Test
    fun menuRowsLeaveForMailTutorialAndFirstPageChoice() {
        UserHost.signUp()
        var rows = UserHost.openUserMenu()
        val menuScreen = AppHost.topActivity()!!
        UserHost.touchMenuRow(rows, "Assistenza")
        // nextStartedActivity takes the oldest started intent off the queue, so each row's intent
        // is read right after its tap.
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, mail.action)
        assertEquals("mailto:assistenza@calrenex.it", mail.dataString)

        UserHost.touchMenuRow(rows, "Guida all'app")
        val guide = shadowOf(app).nextStartedActivity
        assertEquals(OnBoardingActivity::class.java.name, guide.component!!.className)
        // The guide is marked as coming from settings, and the menu screen finishes, which is why
        // the menu is opened again before the next row.
        assertTrue(guide.getBooleanExtra(OnBoardingActivity.FROM_SETTINGS, false))
        assertTrue(menuScreen.isFinishing)

        rows = UserHost.openUserMenu()
        UserHost.touchMenuRow(rows, "Pagina iniziale")
        // followStartedActivities brings up the choice screen so its RepTV button can be tapped.
        val choose = AppHost.followStartedActivities() as OnBoardingChooseActivity
        choose.findViewById<View>(R.id.buttonChooseRtv).performClick()
        AppHost.advance(250)
        // Choosing RepTV stores face 2, and the restarted main screen must then open on the RepTV
        // face.
        assertEquals(2, PreferencesManager.getFace(app))
        val main = (AppHost.followStartedActivities() as DetailActivity).fragment as MainFragment
        AppHost.advance(500)
        val pager = main.requireView().findViewById<ViewPager>(R.id.pager)
        // The current face is found through the FragmentPagerAdapter tag for the pager's current
        // item.
        val face = main.childFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:${pager.currentItem}")
        assertEquals("RepTV", (face as FaceTabFragment).service?.name)
    }

    @Test
    fun menuOffersLoginWhenSignedOutAndIsUnavailableWithoutAProfile() {
        UserHost.anonymous()
        val rows = UserHost.openUserMenu()
        val shown = rowTexts(rows)
        assertTrue(shown.contains("Accedi o registrati"))
        assertFalse(shown.contains("Il mio profilo"))
        assertFalse(shown.any { it.startsWith("Ciao") })

        // A failed gateway login leaves the app with no profile: the header button then only says so
        RepApplication.instance.loggedInUser = null
        val tabs = UserHost.openFace(MainFragment.Companion.Face.Rit)
        tabs.childFragmentManager.findFragmentByTag(FaceTabFragment.FRAGMENT_TAG)!!.requireView()
            .findViewById<View>(R.id.buttonAccountMain).performClick()
        AppHost.idle()
        assertEquals(app.getString(R.string.unavailable_service), ShadowToast.getTextOfLatestToast())
        // No SettingsFragment in the activity's fragments confirms the menu was not opened; only
        // the toast was shown.
        assertTrue(tabs.requireActivity().supportFragmentManager.fragments.none { it is SettingsFragment })
    }
}
