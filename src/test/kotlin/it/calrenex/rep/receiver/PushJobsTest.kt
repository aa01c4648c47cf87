/*
 * Drives each push job end to end. A test feeds raw data through PushHost.receive and waits on the
 * shadowed notification manager for the first notification id. It then checks one of three things:
 * what the app requested from the local test server, the notification's fields and actions, or
 * what tapping the notification or an action starts. Activities started along the way are followed
 * through AppHost, and intents aimed outside the app collect in AppHost.outsideIntents.
 * awaitNotification and tap are the steps the tests share.
 */
package it.calrenex.rep.receiver

import android.app.Notification
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.TestRepApplication
import it.calrenex.rep.UserHost
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.receiver.PushHost.notifications
import it.calrenex.rep.receiver.PushHost.receive
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.fragment.ArticleFragment
import it.calrenex.rep.ui.fragment.MainFragment
import it.calrenex.rep.ui.fragment.profile.ProfiloWebFragment
import it.calrenex.rep.utils.FavoritesUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/**
 * The push jobs, each from a message handed to the app's FirebaseMessagingService as FCM would,
 * through the broadcast to PushReceiver, the short link expanded by the content server, the notification, and
 * the user's tap on it or on one of its actions.
 */
@RunWith(RepTestRunner::class)
class PushJobsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val server get() = TestRepApplication.server
    /**
     * The test server listens on loopback at a port chosen at run time, so every expected address
     * is built from it.
     */
    private val host get() = "http://127.0.0.1:${server.port()}"
    /**
     * The full article address that the short code rit1001 expands to on the test server; the
     * share and read-later tests compare against it.
     */
    private val fire get() = "$host/www.calrenex.it/cronaca/2024/05/02/news/incendio_nel_centro_storico-1001/"

    @Before
    fun setUp() {
        // AppHost's lists live across tests, so they are emptied here; the single() checks below
        // depend on that.
        AppHost.activities.clear()
        AppHost.outsideIntents.clear()
        // With onboarding marked as not due, a tapped notification opens DetailActivity instead of
        // detouring into the guide.
        PreferencesManager.saveOnBoarding(app, false)
    }

    @Test
    fun aNewsPushShowsItsNotificationWithTheExpandedLinkAndImage() {
        // _od carries a short code, which is expanded by a GET on the server's /s/ path. _mediaUrl
        // names the large icon's image. Both requests are checked below.
        receive("title" to "Incendio", "alert" to "Evacuato un palazzo", "category" to "news", "_od" to "rit1001",
            "_mediaUrl" to "$host/media/img/cronaca.png")
        val news = awaitNotification()

        assertTrue(server.requests().containsAll(listOf("GET /s/rit1001", "GET /media/img/cronaca.png")))
        assertEquals("727", news.channelId)
        assertEquals("group_news", news.group)
        assertEquals("Incendio", news.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Evacuato un palazzo", news.extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(news.getLargeIcon())
        // The article takes the first id of the range, and a separate group summary goes under
        // PushReceiver.NOTIFICATION_ID.
        assertNotNull(notifications().getNotification(PreferencesManager.NOTIFICATION_STARTING_ID))
        assertTrue(notifications().getNotification(PushReceiver.NOTIFICATION_ID).flags and Notification.FLAG_GROUP_SUMMARY != 0)
        // The stored id is the one the next notification will take, so after one post it sits one
        // past the start.
        assertEquals(PreferencesManager.NOTIFICATION_STARTING_ID + 1, PreferencesManager.getLastNotificationId(app))
        // Nobody is signed in to Parse: the article can be shared, not saved
        assertEquals(listOf("Condividi"), news.actions.map { it.title.toString() })
    }

    @Test
    fun tappingAParsePushOpensItsArticle() {
        // A Parse-style push: its fields sit as JSON in the data entry next to push_id and time,
        // and u holds a short code rather than a full address.
        receive("push_id" to "tap-news", "time" to "2024-05-02T08:00:00Z",
            "data" to """{"title":"Acqua","alert":"L'inchiesta","category":"news","u":"rep2001"}""")
        // tap returns the DetailActivity the content intent ended on; it must be non-null here
        // because the article opens inside the app.
        val activity = tap(awaitNotification())!!

        val article = activity.supportFragmentManager.fragments.filterIsInstance<ArticleFragment>().single()
        // The short code has already been expanded when the fragment gets the article, so href is
        // the full page address.
        assertEquals("$host/rep.calrenex.it/cronaca/2024/05/02/news/inchiesta_sull_acqua-2001/", article.article!!.href)
        // The article body arrives after the fragment is shown. The clock is moved 500 ms, then
        // the looper is idled until the fetched title appears.
        AppHost.advance(500)
        assertTrue(AppHost.idleUntil { article.articleContent?.title == "L'inchiesta: dove finisce l'acqua delle nostre città" })
        // The launch intent records the push origin under from_key.
        assertEquals(WebTrekkUtils.FromOrigin.fromPush, activity.intent.getSerializableExtra("from_key"))
    }

    @Test
    fun tappingALinkPushOpensTheBrowserWithItsSource() {
        // A link push keeps u as given and appends its s value as a source parameter; since x=1 is
        // already there, the join uses &.
        receive("title" to "Offerta", "category" to "link", "u" to "$host/gw/wi/dev.paywall?x=1", "s" to "push")
        tap(awaitNotification())

        // The browser is outside the app, so its VIEW intent is read from outsideIntents, and
        // tap's result is not used.
        assertEquals(Intent.ACTION_VIEW, AppHost.outsideIntents.single().action)
        assertEquals("$host/gw/wi/dev.paywall?x=1&source=push", AppHost.outsideIntents.single().dataString)
    }

    @Test
    fun tappingAPaywallPushOpensThePaywallPage() {
        // The push has no u, so the paywall address comes from elsewhere. Only its prefix and the
        // source suffix are checked.
        receive("title" to "Abbonati", "category" to "paywall", "s" to "push")
        val activity = tap(awaitNotification())!!

        val main = activity.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        assertEquals(MainFragment.Companion.OpenPage.Paywal, main.openPage)
        assertTrue(main.extra!!.startsWith("$host/gw/wi/dev.paywall?") && main.extra!!.endsWith("&source=push"))
        // The paywall page is shown in exactly one ProfiloWebFragment next to the MainFragment.
        assertEquals(1, activity.supportFragmentManager.fragments.filterIsInstance<ProfiloWebFragment>().size)
    }

    @Test
    fun tappingALaMiaHomePushWithoutUrlOpensThePersonalPage() {
        // Without u, a lamiahome push still posts a notification, unlike the news push without a
        // link in the silent test.
        receive("title" to "La mia home", "category" to "lamiahome")
        val activity = tap(awaitNotification())!!

        val main = activity.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        assertEquals(MainFragment.Companion.Face.Rep, main.face)
        // The page to open is read from the fragment's arguments under OPENPAGE.
        assertEquals(MainFragment.Companion.OpenPage.PersonalPage, main.arguments!!.getSerializable(MainFragment.OPENPAGE))
    }

    @Test
    fun aContentAvailablePushOrOneWithoutUrlShowsNothing() {
        // Three pushes that must not notify: a Parse push flagged content-available, a push with
        // neither category nor link, and a news push with no link.
        receive("push_id" to "silent", "time" to "2024-05-02T08:00:00Z", "data" to
            """{"title":"Aggiorna","category":"news","u":"rit1001","img":"$host/media/img/rep.png","aps":{"content-available":1}}""")
        receive("title" to "Solo testo", "alert" to "Nessun link", "_mediaUrl" to "$host/media/img/sport.png")
        receive("title" to "Notizia", "category" to "news", "_mediaUrl" to "$host/media/img/esteri.png")
        // Each push's image is still fetched. Waiting for all three image requests shows that
        // every push has been handled before notifications are checked.
        AppHost.idleUntil { server.requests().containsAll(listOf("GET /media/img/rep.png", "GET /media/img/sport.png", "GET /media/img/esteri.png")) }
        // A condition that never holds makes idleUntil run its full 500 ms, leaving time for a
        // late notification to appear.
        AppHost.idleUntil(500) { false }

        assertTrue(notifications().allNotifications.isEmpty())
        // Nothing was posted, so the id counter has not moved from its start.
        assertEquals(PreferencesManager.NOTIFICATION_STARTING_ID, PreferencesManager.getLastNotificationId(app))
    }

    @Test
    fun theShareActionOffersTheArticleLink() {
        receive("title" to "Incendio", "category" to "news", "_od" to "rit1001")
        // Only the action's PendingIntent is sent, not the content intent, so sharing starts
        // without opening the article.
        awaitNotification().actions.single { it.title == "Condividi" }.actionIntent.send()
        AppHost.idle()
        AppHost.followStartedActivities()

        // Sharing goes out as a system chooser wrapping an ACTION_SEND. Its text is the expanded
        // address, a blank line, then the shared_message string.
        val chooser = AppHost.outsideIntents.single()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(fire + "\n\n" + app.getString(R.string.shared_message), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun theReadLaterActionSavesTheArticleToTheFavouritesList() {
        // Read later needs a Parse user; when signed out, the notification offers only the share
        // action, as the first test shows.
        UserHost.signUp()
        receive("title" to "Incendio", "category" to "news", "_od" to "rit1001")
        awaitNotification().actions.single { it.title == "Leggi dopo" }.actionIntent.send()

        // The list J2 shows for the Rit face
        val column = PreferencesManager.getRemoteConfig(app).ritService!!.params!!["parseFieldId"] as String
        // The local favourites list for that column is polled until it holds the expanded address.
        // Then the stored user record is awaited until its column object has the key 1001, the
        // number that ends the article's address.
        assertTrue(AppHost.idleUntil { FavoritesUtils.getArticleListFormFavorites(column).any { it.href == fire } })
        assertTrue(UserHost.awaitStored { it.getJSONObject(column).has("1001") }.getJSONObject(column).has("1001"))
    }


    /**
     * The first push of a test is posted under NOTIFICATION_STARTING_ID, as the id checks in the
     * first test show. The looper is idled until it appears because link expansion and image
     * download finish asynchronously.
     */
    private fun awaitNotification(): Notification {
        val id = PreferencesManager.NOTIFICATION_STARTING_ID
        assertTrue(AppHost.idleUntil { notifications().getNotification(id) != null })
        return notifications().getNotification(id)
    }

    /**
     * Sends the content intent, runs the looper, follows the activity it started and idles again
     * so that screen's fragments attach. Returns that activity as DetailActivity, or null when the
     * tap opened nothing inside the app.
     */
    private fun tap(notification: Notification): FragmentActivity? {
        notification.contentIntent.send()
        AppHost.idle()
        val top = AppHost.followStartedActivities()
        AppHost.idle()
        return top as DetailActivity?
    }
}
