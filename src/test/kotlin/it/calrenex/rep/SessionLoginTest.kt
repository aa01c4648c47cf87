/*
 * Exercises RepApplication's session handling against the local gateway: login at start, login
 * again after a deep link, logout from the profile page, and the login nudge driven by the launch
 * count. setUp registers a receiver on the paywall fragment's login filter before any step,
 * collecting broadcasts into loginBroadcasts so tests can wait for the one that follows a
 * completed login. signInOnTheGateway posts credentials, together with the device's own login
 * parameters, to the gateway login form, so the app's next gateway login comes back signed in.
 * openRepPage builds a service's screen from the remote config, and openDialog and tap drive the
 * account menu by its visible text.
 */
package it.calrenex.rep

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.parse.ParseUser
import it.calrenex.rep.networking.retrofitService.ApnGatewayServices
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.activity.SplashActivity
import it.calrenex.rep.ui.fragment.MainFragment
import it.calrenex.rep.ui.fragment.base.BasePaywallFragment
import it.calrenex.rep.ui.fragment.profile.SettingsFragment
import it.calrenex.rep.utils.AppRater
import it.calrenex.rep.utils.StoryboardResolverUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The session login, logout and the periodic login nudge of RepApplication, against the
 * sign-in gateway stand-in (the user of its data file mario.rossi@calrenex.it, never a subscriber).
 */
@RunWith(RepTestRunner::class)
class SessionLoginTest {

    private val app = RuntimeEnvironment.getApplication()
    private val rep get() = RepApplication.instance
    /**
     * Filled by the receiver registered in setUp; cleared before a second login so that only new
     * broadcasts count.
     */
    private val loginBroadcasts = mutableListOf<Intent>()

    @Before
    fun setUp() {
        PreferencesManager.saveOnBoarding(app, false)
        // Registered before any test step, so the broadcast of the start login is caught too.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                loginBroadcasts.add(intent)
            }
        }, IntentFilter(BasePaywallFragment.LoginReceiver.INTENTFILTER))
    }

    @Test
    fun startLogsTheSignedInDeviceInWithItsProfileAndParse() {
        signInOnTheGateway("mario.rossi@calrenex.it", "rep2024")

        // Waits for the broadcast as well as the flag, because the flag can be set before the
        // broadcast goes out.
        assertTrue(AppHost.idleUntil(20000) { rep.loggedInUser?.isLogged == true && loginBroadcasts.isNotEmpty() })
        val user = rep.loggedInUser!!
        assertEquals("Mario Rossi", user.profile?.fullName)
        assertFalse(user.isPremium)
        // The Parse user is logged in under the gateway profile's hash id.
        assertEquals("7f3a9c2e41d84b6a", ParseUser.getCurrentUser()?.username)
    }

    @Test
    fun aDeepLinkLogsInAgainAndTheLoginBroadcastReloadsTheOpenRepPage() {
        // The start login runs first and is anonymous, because no sign-in has happened yet.
        assertTrue(AppHost.idleUntil { rep.loggedInUser != null })
        assertFalse(rep.loggedInUser!!.isLogged)
        val page = openRepPage(2400)
        // The condition is never true, so this always runs the looper for the full second and lets
        // the page finish loading.
        AppHost.idleUntil(1000) { false }
        val paywall = app.getString(R.string.rep_personalpage_paywall)
        // The anonymous reader is not shown the paywall text on this page.
        assertFalse(AppHost.visibleTexts(page).contains(paywall))
        loginBroadcasts.clear()

        // Signs the device in as a second reader, whose account has no subscription.
        signInOnTheGateway("giulia.bianchi@calrenex.it", "lettrice")
        val link = Uri.parse(WebViewHost.HOST + "www.calrenex.it/cronaca/2024/05/02/news/incendio_nel_centro_storico-1001/")
        // The VIEW intent through SplashActivity triggers a new gateway login while the Rep page
        // stays open.
        AppHost.launch(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, link, app, SplashActivity::class.java))

        assertTrue(AppHost.idleUntil(20000) { rep.loggedInUser?.isLogged == true && loginBroadcasts.isNotEmpty() })
        assertEquals("Giulia Bianchi", rep.loggedInUser!!.profile?.fullName)
        // the open page checked its paywall again on the broadcast: Giulia doesn't subscribe
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(page).contains(paywall) })
    }

    @Test
    fun logoutFromTheProfilePageSignsTheDeviceOutOfGatewayAndParse() {
        signInOnTheGateway("mario.rossi@calrenex.it", "rep2024")
        // Waits until Parse holds the signed-in user, so the profile page opens signed in.
        assertTrue(AppHost.idleUntil(20000) { ParseUser.getCurrentUser()?.username == "7f3a9c2e41d84b6a" })
        val page = openRepPage(2400)

        page.findViewById<View>(R.id.buttonAccountMain).performClick()
        // Lets the account dialog show before its rows are searched.
        AppHost.advance(100)
        tap(openDialog(page).dialog!!.window!!.decorView, "Il mio profilo")
        AppHost.advance(100)
        // The !! fails the test if the profile tap opened no profile page.
        val profile = WebViewHost.ofProfilePage(page)!!
        assertTrue(profile.text.contains("Mario Rossi"))
        profile.tap("Esci")
        AppHost.idle()

        // Logging out replaces the Parse user.
        assertNotEquals("7f3a9c2e41d84b6a", ParseUser.getCurrentUser()?.username)
        assertTrue(profile.text.contains("Sei uscito"))
        profile.tap("Chiudi")
        // The user becomes anonymous only once the profile page is closed.
        assertTrue(AppHost.idleUntil { rep.loggedInUser?.status == "anonymous" })
        assertFalse(rep.loggedInUser!!.isLogged)
        page.findViewById<View>(R.id.buttonAccountMain).performClick()
        AppHost.advance(100)
        // The reopened menu now offers sign-in in place of the profile row.
        val menu = AppHost.visibleTexts(openDialog(page).dialog!!.window!!.decorView)
        assertTrue(menu.contains("Accedi o registrati"))
        assertFalse(menu.contains("Il mio profilo"))
    }

    @Test
    fun theSixthLaunchIsNudgedToTheLoginPageWhileTheSeventhIsNot() {
        // Preset to 5 so that this launch counts as the sixth; the following assert confirms that.
        app.getSharedPreferences(AppRater.APPRATER_KEY, 0).edit().putLong(AppRater.LAUNCHCOUNT_KEY, 5).commit()
        AppHost.launch(DetailActivity::class.java, DetailActivity.composeMainDetailsExtra(MainFragment.getInstance(), app))
        assertEquals(6L, AppRater.getLaunchesCount(app))

        assertTrue(AppHost.idleUntil { rep.loggedInUser != null })
        // The nudge comes 2 s after the login answers, on the screen then open.
        AppHost.advance(2000)
        assertTrue(AppHost.idleUntil { shadowOf(app).peekNextStartedActivity() != null })
        // The nudge opens the gateway login page in a new DetailActivity.
        val login = AppHost.followStartedActivities() as DetailActivity
        AppHost.advance(100)
        assertTrue(WebViewHost.ofProfilePage(login)!!.url.startsWith(WebViewHost.HOST + "gw/wi/dev.login?"))

        // The same login path, run with the count at 7, must start nothing.
        app.getSharedPreferences(AppRater.APPRATER_KEY, 0).edit().putLong(AppRater.LAUNCHCOUNT_KEY, 7).commit()
        // Counted first so the wait below can detect the new login by an increase.
        val logins = TestRepApplication.server.requests().count { it == "POST /gw/login" }
        rep.executeLoginToApnGateway(true)
        assertTrue(AppHost.idleUntil { TestRepApplication.server.requests().count { it == "POST /gw/login" } > logins })
        AppHost.advance(2000)
        // Runs the looper a full second after the 2 s delay, so a late nudge would have started
        // before the check.
        AppHost.idleUntil(1000) { false }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /** The user signed this device in on the gateway's login page, with the device's login parameters. */
    private fun signInOnTheGateway(user: String, password: String) {
        // WebViewHost.HOST points at the local server, so this reaches the gateway's login form.
        val connection = URL(WebViewHost.HOST + "gw/wi/dev.login").openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        connection.doOutput = true
        connection.outputStream.use {
            // The user name is URL-encoded, so its @ becomes %40; the password is sent as it is.
            it.write((ApnGatewayServices.getLoginParamsQuery(app) + "&user=" + URLEncoder.encode(user, "UTF-8") +
                "&password=" + password).toByteArray())
        }
        assertEquals(303, connection.responseCode)
    }

    /** The Rep page of the config's service [tag] in a screen of its own. */
    private fun openRepPage(tag: Int): DetailActivity {
        // first throws if the config has no service with this tag.
        val service = PreferencesManager.getRemoteConfig(app).config.services!!.first { it.tag == tag }
        val fragment = StoryboardResolverUtils.resolveFragmentForStoryboard(service, PreferencesManager.getRemoteConfig(app))!!
        return AppHost.launch(DetailActivity::class.java, DetailActivity.composeMainDetailsExtra(fragment, app))
    }

    /**
     * single fails if the activity holds no SettingsFragment or more than one.
     */
    private fun openDialog(activity: DetailActivity) = activity.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()

    private fun tap(root: View, text: String) {
        // Depth-first search for the first TextView whose text matches exactly.
        fun find(view: View): View? = if (view is TextView && view.text.toString() == text) view
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().mapNotNull { find(group.getChildAt(it)) }.firstOrNull() }
        var view: View = find(root)!!
        // Climbs to the nearest ancestor with a click listener, because the listener may sit on a
        // container rather than on the label.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }
}
