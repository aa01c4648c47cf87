package it.calrenex.rep.player

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.recyclerview.widget.RecyclerView
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsRequest
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings
import com.google.ads.interactivemedia.v3.api.StreamRequest
import it.calrenex.rep.AppHost
import it.calrenex.rep.RepApplication
import it.calrenex.rep.TestRepApplication
import it.calrenex.rep.model.apnProfile.UserProfile
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.service.audio.StreamPlayerService
import it.calrenex.rep.ui.activity.SplashActivity
import it.calrenex.rep.ui.fragment.MainFragment
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The IMA SDK runs its ad logic as JavaScript in a web view, which this host doesn't run: this shadow gives the app an
 * ads loader that does with the ad tag what the SDK does on a device. It fetches the VAST document from the content
 * server (loopback only) and, as that VAST holds no ad, reports the SDK's "empty response" error (or, when the tag
 * can't be fetched, a request error) to the app's listeners on the main thread. Tests use it with
 * `@Config(shadows = [ShadowImaSdkFactory::class], instrumentedPackages = [ShadowImaSdkFactory.IMA])`.
 */
@Implements(ImaSdkFactory::class)
class ShadowImaSdkFactory {

    companion object {
        /** Only this class of the SDK is instrumented (the rest doesn't pass Robolectric's instrumentation). */
        const val IMA = "com.google.ads.interactivemedia.v3.api.ImaSdkFactory"
    }

    @Implementation
    fun createAdsLoader(context: Context, settings: ImaSdkSettings, container: AdDisplayContainer): AdsLoader = HostAdsLoader(settings)

    class HostAdsLoader(private val settings: ImaSdkSettings) : AdsLoader {
        private val errorListeners = mutableListOf<AdErrorEvent.AdErrorListener>()

        override fun requestAds(request: AdsRequest) {
            val main = Handler(Looper.getMainLooper())
            Thread {
                val vast = try {
                    URL(request.adTagUrl).takeIf { it.host == "127.0.0.1" }?.readText()
                } catch (e: Exception) {
                    null
                }
                val error = when {
                    vast == null -> AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.FAILED_TO_REQUEST_ADS, "no answer")
                    !vast.contains("<Ad") -> AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_EMPTY_RESPONSE, "no ads")
                    else -> AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.UNKNOWN_AD_RESPONSE, "this host plays no ads")
                }
                val event = object : AdErrorEvent {
                    override fun getError() = error
                    override fun getUserRequestContext(): Any? = request.userRequestContext
                }
                main.post { errorListeners.toList().forEach { it.onAdError(event) } }
            }.start()
        }

        override fun contentComplete() {}
        override fun getSettings() = settings
        override fun requestStream(request: StreamRequest): String = ""
        override fun addAdsLoadedListener(listener: AdsLoader.AdsLoadedListener) {}
        override fun removeAdsLoadedListener(listener: AdsLoader.AdsLoadedListener) {}
        override fun addAdErrorListener(listener: AdErrorEvent.AdErrorListener) { errorListeners.add(listener) }
        override fun removeAdErrorListener(listener: AdErrorEvent.AdErrorListener) { errorListeners.remove(listener) }
        override fun release() {}
    }
}

/**
 * The device and the reader in the media tests: the app started on a face of the cube, the media the device can
 * play, the player service as the system runs it, and the screen's lists, tabs and texts as the reader taps them.
 */
object MediaHost {

    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    /** The address of [path] on the content server. */
    fun served(path: String) = "http://127.0.0.1:${TestRepApplication.server.port()}$path"

    /**
     * Makes Robolectric's media player the device that plays the content server's media (its WAV clips, with their
     * real durations); any other source is one the device can't play.
     */
    fun playServedMedia() {
        val media = File("stubs/server/data/site/media")
        val clips = media.walk().filter { it.name.endsWith(".wav") }.associate { file ->
            val byteRate = ByteBuffer.wrap(file.readBytes(), 28, 4).order(ByteOrder.LITTLE_ENDIAN).int
            DataSource.toDataSource(served("/media/" + file.relativeTo(media).path)) to
                ShadowMediaPlayer.MediaInfo(((file.length() - 44) * 1000 / byteRate).toInt(), 0)
        }
        ShadowMediaPlayer.setMediaInfoProvider { clips[it] }
    }

    /** Starts the app as a returning reader (onboarding done, permissions given) on cube [face]; returns the main screen. */
    fun openApp(face: Int): Activity {
        PlayerManager.playerManager = null // one player per app run, as in a new process
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        PreferencesManager.saveOnBoarding(app, false)
        PreferencesManager.saveFace(app, face)
        AppHost.launch(SplashActivity::class.java, Intent(app, SplashActivity::class.java))
        AppHost.idleUntil(2000) { false }
        AppHost.advance(2500)
        val main = AppHost.followStartedActivities()!!
        AppHost.advance(500)
        return main
    }

    /** The reader is a subscriber: the start's sign-in has answered, and the profile says authorized. */
    fun subscriber() {
        check(AppHost.idleUntil(20000) { RepApplication.instance.loggedInUser != null })
        RepApplication.instance.loggedInUser = UserProfile().apply { authorization = true }
    }

    const val LIVE_VIDEO = "In diretta: la conferenza stampa"

    /** Opens RepTV and taps its live video; returns the main screen once the player holds the content. */
    fun playRepTvLiveVideo(): Activity {
        val main = openApp(MainFragment.Companion.Face.RepTv.ordinal)
        AppHost.idleUntil { AppHost.visibleTexts(main).contains(LIVE_VIDEO) }
        tapRow(main, LIVE_VIDEO)
        check(AppHost.idleUntil { PlayerManager.getInstance().mVideoView?.let { shadowOf(it).videoPath } != null })
        return main
    }

    /**
     * A subscriber opens "Gli articoli di Rep da ascoltare" from the Rep face's audio and video tab and taps "Ascolta";
     * returns the playlist's screen once its first article plays.
     */
    fun playRepAudioArticles(): Activity {
        playServedMedia()
        val main = openApp(MainFragment.Companion.Face.Rep.ordinal)
        subscriber()
        selectTab(main, "Audio e video")
        AppHost.idleUntil { AppHost.visibleTexts(main).contains("Da ascoltare") }
        tapRow(main, "Gli articoli di Rep da ascoltare")
        val playlist = AppHost.followStartedActivities()!!
        AppHost.advance(600)
        AppHost.idleUntil { AppHost.visibleTexts(playlist).contains("I libri della settimana") }
        tap(playlist, "Ascolta")
        check(AppHost.idleUntil { playerService().isPlaying })
        deliverPlayerCommands()
        return playlist
    }

    /** The player service the screens are bound to. */
    fun playerService(): StreamPlayerService {
        var service: StreamPlayerService? = null
        app.bindService(Intent(app, StreamPlayerService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                service = (binder as StreamPlayerService.LocalBinder).service
            }
            override fun onServiceDisconnected(name: ComponentName) {}
        }, 0)
        AppHost.idle()
        return service!!
    }

    /** Hands the player service the commands the app sent it (startService), as the system does; returns their actions. */
    fun deliverPlayerCommands(): List<String?> {
        val service = playerService()
        val actions = mutableListOf<String?>()
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: break
            // Robolectric lists the screens' bindings with the started services: they are no commands
            if (intent.component?.className != StreamPlayerService::class.java.name || intent.action == null) continue
            actions.add(intent.action)
            service.onStartCommand(intent, 0, actions.size)
        }
        AppHost.idle()
        return actions
    }

    /**
     * Delivers the screen the app asked for as the system does with DetailActivity's single-top, clear-top intents:
     * to the DetailActivity on top (onNewIntent), which stacks the new page on its own; returns the screen.
     */
    fun followIntoTop(): Activity {
        val top = AppHost.topActivity()!!
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        check(intent.component?.className == top.javaClass.name && intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(top, intent)
        AppHost.idle()
        return top
    }

    /** The first view in [root]'s tree, in layout order, for which [match] holds. */
    fun find(root: View, match: (View) -> Boolean): View? {
        if (match(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }

    inline fun <reified T : View> shown(activity: Activity, crossinline match: (T) -> Boolean = { true }): T? =
        find(activity.window.decorView) { it is T && it.isShown && match(it) } as T?

    /** The view of [activity] with [id] that the reader can see. */
    fun view(activity: Activity, id: Int): View = shown<View>(activity) { it.id == id }!!

    /** Taps the text [text] on screen, where it takes taps (the text or the item that holds it). */
    fun tap(activity: Activity, text: String) {
        var item = shown<TextView>(activity) { it.text.toString() == text }!! as View
        while (!item.hasOnClickListeners()) item = item.parent as View
        item.performClick()
    }

    /** Taps the item that shows [text] in a list on screen (laid out tall enough to hold all its rows). */
    fun tapRow(activity: Activity, text: String) {
        val shows = { v: View -> find(v) { it is TextView && it.text.toString() == text } }
        val list = shown<RecyclerView>(activity) {
            layOut(it, 20000)
            AppHost.idle() // rows bind their content in posted work
            layOut(it, 20000)
            shows(it) != null
        }!!
        var item = shows(list)!!
        while (!item.hasOnClickListeners()) item = item.parent as View
        item.performClick()
    }

    /** The texts of the list on screen that holds [text], all its rows laid out. */
    fun listTexts(activity: Activity, text: String): List<String> {
        val list = shown<RecyclerView>(activity) { layOut(it, 20000); AppHost.idle(); layOut(it, 20000); AppHost.visibleTexts(it).contains(text) }!!
        return AppHost.visibleTexts(list)
    }

    /** Selects the bottom tab of the face on screen that opens the service named [name] (tabs select on touch down). */
    fun selectTab(activity: Activity, name: String) {
        val tab = shown<View>(activity) { (it.tag as? Service)?.name == name }!!
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
    }

    /** Lays out [view] at a phone's width, so that a list creates its rows. */
    fun layOut(view: View, height: Int = 1920) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, height)
    }
}
