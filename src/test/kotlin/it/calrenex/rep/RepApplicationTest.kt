/*
 * Checks what RepApplication does in its background start work and at the end of its login chain.
 * startWorkDone waits up to 20 s for both a logged-in user and a saved city list, and every test
 * awaits it first. The reminder tests turn notifications off through the NotificationManager
 * shadow and preset launches_without_push_enabled to 8 in the default preferences. They then rerun
 * executeLogin: a device signed in on the gateway page gets EnablePushNotificationActivity and the
 * counter is removed. An anonymous device gets no activity, and its counter is kept.
 */
package it.calrenex.rep

import android.app.NotificationManager
import android.preference.PreferenceManager
import android.view.View
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.ui.activity.EnablePushNotificationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** A3 and A8: the application's background start work, and the push reminder at the end of the login chain. */
@RunWith(RepTestRunner::class)
class RepApplicationTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = TestRepApplication.server

    /**
     * Both conditions are needed, because the user and the city list are set by separate steps and
     * one alone doesn't mean the start work is done.
     */
    private fun startWorkDone() = AppHost.idleUntil(20000) {
        RepApplication.instance.loggedInUser != null && PreferencesManager.getAvailableLocations(app) != null
    }

    @Test
    fun startFetchesAndSavesTheConfigJoinsTheCitiesAndLogsInUnpaid() {
        assertTrue(startWorkDone())
        // containsAll ignores order and any other requests made during start.
        assertTrue(server.requests().containsAll(listOf("GET /config/rep_config.json", "GET /meteo/comuni.xml",
            "GET /meteo/provincie.xml", "POST /gw/login")))
        val prefs = app.getSharedPreferences(PreferencesManager.PREFS_FILENAME, 0)
        // The stored REMOTE_CONFIG_LAST_SAVED must be 241; the 0 default makes a missing key fail.
        assertEquals(241, prefs.getInt(PreferencesManager.REMOTE_CONFIG_LAST_SAVED, 0))
        assertNotNull(prefs.getString(PreferencesManager.REMOTE_CONFIG, null))
        val cities = PreferencesManager.getAvailableLocations(app)!!
        assertEquals(9, cities.size)
        // A city must carry its area and region, not just its name, which shows the two XML files
        // were combined.
        assertTrue(cities.any { it.city == "Forlì" && it.area == "FC" && it.region == "Emilia-Romagna" })
        // No advertising id without Play services; the login chain runs all the same, as an anonymous device
        assertEquals("", PreferencesManager.getIDFA(app))
        val user = RepApplication.instance.loggedInUser!!
        assertFalse(user.isPremium)
        // An unsigned device logs in without a gateway profile.
        assertNull(user.profile)
    }

    @Test
    fun signedInDeviceWithPushesOffIsRemindedAfterEightLaunches() {
        assertTrue(startWorkDone())
        // The form carries this device's UUID, so the next gateway login returns a signed-in
        // profile.
        signInOnTheGatewayPage(PreferencesManager.getUUID(app))
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // commit writes synchronously, so the counter is stored before executeLogin reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("launches_without_push_enabled", 8).commit()

        RepApplication.instance.executeLogin()
        // advanceUntil moves the clock as well as running tasks, since the reminder may be
        // scheduled for later.
        assertTrue(AppHost.advanceUntil(20000) {
            shadowOf(app).peekNextStartedActivity()?.component?.className == EnablePushNotificationActivity::class.java.name
        })
        assertEquals("7f3a9c2e41d84b6a", RepApplication.instance.loggedInUser!!.profile!!.hashId)
        // Creates the started activity so its views can be read and clicked.
        val reminder = AppHost.followStartedActivities() as EnablePushNotificationActivity
        assertTrue(AppHost.visibleTexts(reminder).contains("Le notifiche dell'app sono disattivate nelle impostazioni del telefono."))
        // The count starts again
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("launches_without_push_enabled"))
        reminder.findViewById<View>(R.id.goToSettings).performClick()
        AppHost.followStartedActivities()
        // The settings button leaves the app with an intent whose data is this app's package URI.
        assertEquals("package:it.elemedia.calrenex.it.android", AppHost.outsideIntents.single().dataString)
        reminder.findViewById<View>(R.id.close).performClick()
        assertTrue(reminder.isFinishing)
    }

    @Test
    fun anonymousDeviceIsNeverReminded() {
        assertTrue(startWorkDone())
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("launches_without_push_enabled", 8).commit()
        var answered = false
        // Set before executeLogin so the end of this login is observed, not an earlier one.
        RepApplication.instance.loginListener = { answered = true }
        RepApplication.instance.executeLogin()
        assertTrue(AppHost.idleUntil { answered })
        // Moves the clock 3 s further, so a delayed reminder would also have started before the
        // check.
        AppHost.advance(3000)
        assertNull(shadowOf(app).peekNextStartedActivity())
        // The -1 default tells a removed key apart from the untouched value 8.
        assertEquals(8, PreferenceManager.getDefaultSharedPreferences(app).getInt("launches_without_push_enabled", -1))
    }

    /** The user signs this device in through the gateway's login page, as on an earlier visit. */
    private fun signInOnTheGatewayPage(deviceId: String) {
        // Posted straight to the local server, not through a web view.
        val page = URL("http://127.0.0.1:${server.port()}/gw/wi/dev.login").openConnection() as HttpURLConnection
        page.requestMethod = "POST"
        page.doOutput = true
        // Redirects are not followed, so the 303 the gateway answers with can be checked.
        page.instanceFollowRedirects = false
        page.outputStream.use {
            it.write("user=mario.rossi%40calrenex.it&password=rep2024&dev_id=${URLEncoder.encode(deviceId, "UTF-8")}".toByteArray())
        }
        assertEquals(303, page.responseCode)
    }
}
