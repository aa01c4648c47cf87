/*
 * Checks PushNotification's link handling directly, by parsing push JSON with Gson and calling
 * decompressUrl. It also checks the notification id counter and read later for a video through a
 * real push. decompressUrl reports through a callback whether the link is usable and leaves the
 * resolved address in finalUrl. When it asks the server, the callback comes later, so those tests
 * idle until it fires.
 */
package it.calrenex.rep.receiver

import com.google.gson.Gson
import it.calrenex.rep.AppHost
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.TestRepApplication
import it.calrenex.rep.UserHost
import it.calrenex.rep.model.push.PushNotification
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.receiver.PushHost.notifications
import it.calrenex.rep.receiver.PushHost.receive
import it.calrenex.rep.utils.FavoritesUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The rules the push jobs rest on: short links, notification ids, and what read later saves for a video. */
@RunWith(RepTestRunner::class)
class PushRulesTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val host get() = "http://127.0.0.1:${TestRepApplication.server.port()}"

    @Test
    fun aShortCodeTheServerDoesNotKnowBecomesAnHttpsAddress() {
        // _od holds a short code the test server has no page for.
        val push = Gson().fromJson("""{"category":"news","_od":"sconosciuto"}""", PushNotification::class.java)
        var usable: Boolean? = null
        push.decompressUrl { usable = it }

        assertTrue(AppHost.idleUntil { usable != null })
        assertTrue(TestRepApplication.server.requests().contains("GET /s/sconosciuto"))
        assertEquals("https://sconosciuto", push.finalUrl)
    }

    @Test
    fun aFullAddressIsKeptAsItIs() {
        val page = "$host/www.calrenex.it/sport/2024/05/01/news/il_derby_alla_roma-1003/"
        val push = Gson().fromJson("""{"category":"news","u":"$page"}""", PushNotification::class.java)
        var usable: Boolean? = null
        push.decompressUrl { usable = it }

        // A full address in u needs no server call, so the callback has already fired when
        // decompressUrl returns, without any idling.
        assertEquals(true, usable)
        assertEquals(page, push.finalUrl)
    }

    @Test
    fun notificationIdsRunFrom10000To10099ThenStartAgain() {
        // The counter starts at 10000, and 99 updates bring it to 10099, the last id of the range.
        // The next push is posted there, and the counter wraps to 10000 instead of 10100.
        repeat(99) { PreferencesManager.updateNotificationId(app) }
        receive("title" to "Centesima", "category" to "lamiahome")

        assertTrue(AppHost.idleUntil { notifications().getNotification(10099) != null })
        assertEquals(10000, PreferencesManager.getLastNotificationId(app))
    }

    @Test
    fun readLaterSavesAVideoToTheRepTvFavourites() {
        UserHost.signUp()
        // This short code stands for a video, so read later files it under the RepTV column, keyed
        // by 101.
        receive("title" to "Video", "category" to "news", "_od" to "video101")
        assertTrue(AppHost.idleUntil { notifications().getNotification(PreferencesManager.NOTIFICATION_STARTING_ID) != null })
        notifications().getNotification(PreferencesManager.NOTIFICATION_STARTING_ID).actions
            .single { it.title == "Leggi dopo" }.actionIntent.send()

        // The list J2 shows on the RepTV face
        val column = PreferencesManager.getRemoteConfig(app).rtvService!!.params!!["parseFieldId"] as String
        assertTrue(AppHost.idleUntil { FavoritesUtils.getArticleListFormFavorites(column).any { it.id == "101" } })
        // Here the value stored under the id must be a JSON object, which optJSONObject returns
        // only when it is one.
        assertNotNull(UserHost.awaitStored { it.getJSONObject(column).has("101") }.getJSONObject(column).optJSONObject("101"))
    }
}
