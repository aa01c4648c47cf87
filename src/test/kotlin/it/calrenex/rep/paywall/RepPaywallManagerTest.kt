/*
 * Opens the topics page (the remote config's service tagged 2500) in a DetailActivity and checks
 * the paywall against the signed-in profile. It checks that the default profile sees the paywall
 * and that the enter button leads to the paywall web page. It also checks that a subscriber's
 * profile, announced by broadcast, brings the topics list, and that an authorized profile without
 * account data is sent to the signup page. The web pages are read through WebViewHost from the
 * test content server.
 */
package it.calrenex.rep.paywall

import android.content.Intent
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.WebViewHost
import it.calrenex.rep.model.apnProfile.UserProfile
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.ui.adapter.RepSettingsAdapter
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.fragment.base.BasePaywallFragment
import it.calrenex.rep.utils.StoryboardResolverUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The paywall over the Rep pages: RepPaywallManager on the topics page ("Argomenti"), which checks it at
 * load, and its enter button.
 */
@RunWith(RepTestRunner::class)
class RepPaywallManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val rep get() = RepApplication.instance
    private val paywallMessage get() = app.getString(R.string.rep_settings_paywall)

    @Before
    fun setUp() {
        // Stores false as the onboarding flag, as MediaHost's openApp also does for a returning
        // reader.
        PreferencesManager.saveOnBoarding(app, false)
        // Waits for the start's sign-in to set a profile, so any profile a test assigns afterwards
        // is the one in place.
        assertTrue(AppHost.idleUntil { rep.loggedInUser != null })
    }

    @Test
    fun theTopicsPageShowsThePaywallWhoseEnterButtonOpensTheOffers() {
        val screen = openTopicsPage()

        assertTrue(AppHost.visibleTexts(screen).contains(paywallMessage))
        screen.findViewById<Button>(R.id.enter).performClick()
        // The click starts the next activity asynchronously, so the test idles until Robolectric
        // records a started intent before following it.
        assertTrue(AppHost.idleUntil { shadowOf(app).peekNextStartedActivity() != null })
        val offers = AppHost.followStartedActivities() as DetailActivity
        // Gives the offers screen 100 ms of clock so its ProfiloWebFragment and web view exist;
        // ofProfilePage answers null otherwise and the !! fails.
        AppHost.advance(100)

        val page = WebViewHost.ofProfilePage(offers)!!
        // The address must be the paywall path under HOST, and the fetched page's text must name
        // the yearly offer.
        assertTrue(page.url.startsWith(WebViewHost.HOST + "gw/wi/dev.paywall?"))
        assertTrue(page.text.contains("Rep digitale, annuale"))
    }

    @Test
    fun aSubscriberWithAnAccountSeesTheTopicsWithoutThePaywall() {
        val screen = openTopicsPage()
        // Kept so the wait below can poll the adapter's items after the login changes.
        val topics = screen.findViewById<RecyclerView>(R.id.list).adapter as RepSettingsAdapter
        assertTrue(AppHost.visibleTexts(screen).contains(paywallMessage))

        // a subscriber's profile, made here: the gateway grants none
        rep.loggedInUser = profile("""{"authorization":true,"profile":{"profile_id":"100001","givenname":"Mario","sn":"Rossi"}}""")
        // The page learns of the new profile through BasePaywallFragment's login broadcast, sent
        // here after the assignment.
        app.sendBroadcast(Intent(BasePaywallFragment.LoginReceiver.INTENTFILTER))

        assertTrue(AppHost.idleUntil { topics.items.isNotEmpty() })
        assertFalse(AppHost.visibleTexts(screen).contains(paywallMessage))
    }

    @Test
    fun aSubscriberWithoutAnAccountIsSentToTheRegistration() {
        // Authorized but with no profile block, and set before the page opens so the paywall reads
        // it at load.
        rep.loggedInUser = profile("""{"authorization":true}""")
        val screen = openTopicsPage()

        val enter = screen.findViewById<Button>(R.id.enter)
        // For this profile the enter button carries the login label rather than the offers.
        assertEquals(app.getString(R.string.login), enter.text.toString())
        enter.performClick()
        assertTrue(AppHost.idleUntil { shadowOf(app).peekNextStartedActivity() != null })
        val registration = AppHost.followStartedActivities() as DetailActivity
        AppHost.advance(100)

        assertTrue(WebViewHost.ofProfilePage(registration)!!.url.startsWith(WebViewHost.HOST + "gw/wi/dev.signup?"))
    }

    private fun openTopicsPage(): DetailActivity {
        val config = PreferencesManager.getRemoteConfig(app)
        // Tag 2500 picks the topics service; first throws if no service carries it.
        val service = config.config.services!!.first { it.tag == 2500 }
        val fragment = StoryboardResolverUtils.resolveFragmentForStoryboard(service, config)!!
        return AppHost.launch(DetailActivity::class.java, DetailActivity.composeMainDetailsExtra(fragment, app))
    }

    /**
     * Gson fills UserProfile from the JSON; fields the JSON leaves out keep their defaults.
     */
    private fun profile(json: String) = Gson().fromJson(json, UserProfile::class.java)
}
