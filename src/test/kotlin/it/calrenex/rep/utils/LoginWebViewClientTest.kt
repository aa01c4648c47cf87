/*
 * setUp saves the onboarding setting as false and waits until the app has a loggedInUser, so every
 * test starts with a user object in place. Three tests go through real screens. They open a login
 * or signup page in ProfiloWebFragment, fill in and submit its form through WebViewHost against
 * the gateway, and poll rep.loggedInUser until the expected state appears. startedScreen follows
 * the activity that the app asked the system to start. The fourth test calls
 * shouldOverrideUrlLoading directly with a recording ProfileListener. It reduces each navigation
 * to whether the client took it and which callbacks ran, in order.
 */
package it.calrenex.rep.utils

import android.app.Activity
import android.content.DialogInterface
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import it.calrenex.rep.AppHost
import it.calrenex.rep.RepApplication
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.TestRepApplication
import it.calrenex.rep.WebViewHost
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.fragment.MainFragment
import it.calrenex.rep.ui.fragment.profile.ProfiloWebFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The login and registration pages: ProfiloWebFragment's web view with PaywallComposerUtils.LoginWebViewClient,
 * against the gateway stand-in's pages.
 */
@RunWith(RepTestRunner::class)
class LoginWebViewClientTest {

    private val app = RuntimeEnvironment.getApplication()
    private val rep get() = RepApplication.instance

    @Before
    fun setUp() {
        PreferencesManager.saveOnBoarding(app, false)
        // idleUntil returns whether the condition became true, so the assert fails the setup if no
        // user object appears.
        assertTrue(AppHost.idleUntil { rep.loggedInUser != null })
    }

    @Test
    fun signingInOnTheLoginPageAfterTheOnboardingLogsTheUserInAndClosesThePage() {
        AppHost.launch(DetailActivity::class.java,
            DetailActivity.composeMainDetailsExtra(MainFragment.getInstance(null, MainFragment.Companion.OpenPage.LoginPage, null), app))
        val screen = startedScreen()
        val page = WebViewHost.ofProfilePage(screen)!!
        assertTrue(page.url.startsWith(WebViewHost.HOST + "gw/wi/dev.login?"))

        page.submit("user" to "mario.rossi@calrenex.it", "password" to "rep2024")

        assertTrue(AppHost.idleUntil { rep.loggedInUser?.isLogged == true })
        assertEquals("Mario Rossi", rep.loggedInUser!!.profile?.fullName)
        assertFalse(rep.loggedInUser!!.isPremium)
        // Null here means the profile page is gone from the screen once the login succeeds.
        assertNull(WebViewHost.ofProfilePage(screen))
    }

    @Test
    fun aWrongPasswordKeepsTheUserSignedOutAndChiudiClosesThePage() {
        // The login page is opened straight from the remote config's login service address,
        // without going through the main screen.
        val (screen, page) = WebViewHost.open(PreferencesManager.getRemoteConfig(app).loginService!!.feedUrl!!)
        // The gateway's login calls are counted before the submit; the same count at the end shows
        // that a wrong password added none.
        val logins = TestRepApplication.server.requests().count { it == "POST /gw/login" }

        page.submit("user" to "mario.rossi@calrenex.it", "password" to "sbagliata")
        assertTrue(page.text.contains("Utente o password non validi."))
        page.tap("Chiudi")
        // The condition is never true, so this only runs the looper until the 1000 timeout ends.
        AppHost.idleUntil(1000) { false }

        assertNull(WebViewHost.ofProfilePage(screen))
        assertEquals(logins, TestRepApplication.server.requests().count { it == "POST /gw/login" })
        assertFalse(rep.loggedInUser!!.isLogged)
    }

    @Test
    fun registeringFromTheLoginRequiredPromptSignsTheNewUserIn() {
        val screen = AppHost.launch(DetailActivity::class.java, DetailActivity.composeMainDetailsExtra(MainFragment.getInstance(), app))
        AlertsUtils.showLoginMissing(screen) { }
        // This is a local function so each call looks again for the latest AlertDialog that is
        // still showing.
        fun prompt() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing }
        assertTrue(AppHost.idleUntil { prompt() != null })
        // The positive button of the login-missing prompt leads to the signup page, as the next
        // check shows.
        prompt()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val page = WebViewHost.ofProfilePage(startedScreen())!!
        assertTrue(page.url.startsWith(WebViewHost.HOST + "gw/wi/dev.signup?"))

        // a new address on each run: the gateway keeps its registrations while it runs
        val email = "anna.verdi-" + PreferencesManager.getUUID(app).takeLast(12) + "@calrenex.it"
        // givenname, sn, user and password are the field names of the gateway's signup form.
        page.submit("givenname" to "Anna", "sn" to "Verdi", "user" to email, "password" to "segreta")

        // The full name is built from the given name and surname submitted above.
        assertTrue(AppHost.idleUntil { rep.loggedInUser?.profile?.fullName == "Anna Verdi" })
    }

    @Test
    fun eachCommandThePageNavigatesToDoesWhatTheClientSays() {
        val calls = mutableListOf<String>()
        val listener = object : ProfiloWebFragment.ProfileListener {
            override fun closePopup() { calls.add("close") }
            override fun executeLogin() { calls.add("login") }
            override fun executeLogout() { calls.add("logout") }
            override fun executeFacebookLogin(webView: WebView?, url: String?, referrer: String?) { calls.add("facebook $url") }
            override fun executeGoogleLogin(webView: WebView?, url: String?, referrer: String?) { calls.add("google $url") }
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // This is the address handed to the client; a /refresh navigation reloads it, as checked
        // below.
        val landing = "http://127.0.0.1:8765/gw/wi/dev.login?dev_id=a1"
        val webView = WebView(activity)
        val client = PaywallComposerUtils.Companion.LoginWebViewClient(activity, landing, webView, null, listener)
        fun navigate(url: String): String {
            calls.clear()
            // true means the client handled the URL itself ("taken"); false lets the WebView load
            // it.
            val taken = client.shouldOverrideUrlLoading(webView, url)
            // For example, true with the calls login and then close gives "taken, login, close".
            return (if (taken) "taken" else "loaded") + calls.joinToString("") { ", $it" }
        }
        val gw = "http://127.0.0.1:8765/gw/wi/"

        assertEquals("taken, login, close", navigate(gw + "/profilo.close"))
        assertEquals("taken, close", navigate("http://close/"))
        assertEquals("taken, close", navigate(gw + "error.jsp"))
        assertEquals("taken, login", navigate(gw + "/login"))
        assertEquals("taken, login", navigate(gw + "registrazione"))
        assertEquals("taken, login", navigate(gw + "/refresh"))
        // After /refresh the web view was sent back to the landing address.
        assertEquals(landing, shadowOf(webView).lastLoadedUrl)
        // Unbinding is loaded by the web view, yet the client still calls logout.
        assertEquals("loaded, logout", navigate(gw + "dev.unbind?dev_id=a1"))
        assertEquals("taken, close", navigate("http://browser/?url=https%3A%2F%2Fwww.calrenex.it%2Fprivacy"))
        // The url parameter is decoded and opened as a started activity, outside the web view.
        assertEquals("https://www.calrenex.it/privacy", shadowOf(activity).nextStartedActivity.dataString)
        // social sign-in goes on at the page's own host and port
        assertEquals("taken, google http://127.0.0.1:8765/gw/wi/dev.login.social", navigate("http://google.sign-in/"))
        assertEquals("taken, facebook http://127.0.0.1:8765/gw/wi/dev.login.social", navigate("http://facebook.sign-in/"))
        // The signup page is left to the web view with no callback.
        assertEquals("loaded", navigate(gw + "dev.signup?dev_id=a1"))
    }

    /** The screen the app asked for, started as the system would. */
    private fun startedScreen(): DetailActivity {
        assertTrue(AppHost.idleUntil { shadowOf(app).peekNextStartedActivity() != null })
        val screen = AppHost.followStartedActivities() as DetailActivity
        // Moves the clock 100 ms so the started screen can build its content before it is used.
        AppHost.advance(100)
        return screen
    }
}
