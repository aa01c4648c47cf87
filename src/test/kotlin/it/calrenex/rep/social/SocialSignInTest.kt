/*
 * Exercises social sign-in on the login page, loaded through WebViewHost from the remote config's
 * login feed URL. Each sign-in test taps a button in the page and answers the SDK's error dialog
 * or started activity with a cancel through the activity shadow. It then checks that the page is
 * back at its landing address and the user is still not logged in. The SwG test calls
 * GoogleLoginManager directly and counts the server's transaction requests before and after.
 */
package it.calrenex.rep.social

import android.accounts.Account
import android.app.Activity
import android.app.AlertDialog
import it.calrenex.rep.AppHost
import it.calrenex.rep.RepApplication
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.TestRepApplication
import it.calrenex.rep.WebViewHost
import it.calrenex.rep.persistence.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Google and Facebook sign-in from the login page through the served SDKs, which can't reach their services
 * here, and the SwG check that follows a Google sign-in.
 */
@RunWith(RepTestRunner::class)
class SocialSignInTest {

    private val app = RuntimeEnvironment.getApplication()
    private val rep get() = RepApplication.instance

    @Before
    fun setUp() {
        PreferencesManager.saveOnBoarding(app, false)
        // loggedInUser is filled in asynchronously after start, so each test waits for it before
        // dereferencing it with !!.
        assertTrue(AppHost.idleUntil { rep.loggedInUser != null })
    }

    @Test
    fun googleSignInWithoutPlayServicesReturnsToTheLoginPage() {
        val (screen, page) = WebViewHost.open(PreferencesManager.getRemoteConfig(app).loginService!!.feedUrl!!)
        // Remembered so the test can check that the page returns to where it started.
        val landing = page.url

        page.tap("Accedi con Google")
        // Right after the tap the WebView is cleared to about:blank. The landing page is expected
        // back only once the flow ends.
        assertEquals("about:blank", page.url)
        // Play services can't be had here: the SDK says so, and the user goes back
        fun error() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .lastOrNull { it.isShowing && shadowOf(it).message.contains("Google Play services") }
        assertTrue(AppHost.idleUntil { error() != null })
        error()!!.cancel()
        // then Google's sign-in screen, which can't reach its service either and ends without an account
        assertTrue(AppHost.idleUntil { shadowOf(screen).peekNextStartedActivityForResult() != null })
        val signIn = shadowOf(screen).nextStartedActivityForResult
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.intent.component?.className)
        // Feeds a cancelled result with no data back to the login screen, as a sign-in screen
        // ending without an account would.
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null)
        AppHost.idle()

        assertEquals(landing, page.url)
        assertFalse(rep.loggedInUser!!.isLogged)
    }

    @Test
    fun facebookSignInThatCannotReachFacebookReturnsToTheLoginPage() {
        val (screen, page) = WebViewHost.open(PreferencesManager.getRemoteConfig(app).loginService!!.feedUrl!!)
        val landing = page.url

        page.tap("Accedi con Facebook")
        AppHost.idle()
        // Unlike the Google flow, no error dialog comes first; after one idle the Facebook
        // activity is already queued.
        val login = shadowOf(screen).nextStartedActivityForResult
        assertEquals("com.facebook.FacebookActivity", login.intent.component?.className)
        shadowOf(screen).receiveResult(login.intent, Activity.RESULT_CANCELED, null)
        AppHost.idle()

        assertEquals(landing, page.url)
        assertFalse(rep.loggedInUser!!.isLogged)
    }

    @Test
    fun theSwgCheckWithoutAnOAuthTokenFailsSoTheSignInGoesOn() {
        // Counts earlier transaction posts, so the check below sees only requests made by this
        // test.
        val transactions = TestRepApplication.server.requests().count { it == "POST /gw/googletransaction" }
        var answer: String? = null
        GoogleLoginManager.retrieveSWGEntitlementsWithOAuthAccessToken(Account("mario.rossi@gmail.com", "com.google"),
            object : GoogleLoginManager.GoogleSwgEntitlementsListener {
                override fun success() { answer = "success" }
                override fun failed() { answer = "failed" }
            })

        assertTrue(AppHost.idleUntil { answer != null })
        assertEquals("failed", answer)
        // The count is unchanged: the failed check stops before any transaction request is posted.
        assertEquals(transactions, TestRepApplication.server.requests().count { it == "POST /gw/googletransaction" })
    }
}
