package it.calrenex.rep.ui.fragment

import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.TestRepApplication
import it.calrenex.rep.model.remoteConfig.RemoteConfig
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.ui.activity.DetailActivity
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The browsing tests' way into the app: the cube opened on a face as a returning user sees it, its bottom tabs
 * touched, list rows scrolled into view, and the screens the app asks for.
 */
internal object Cube {

    val app: Context get() = RuntimeEnvironment.getApplication()

    /** The content server's address, as the app's settings name it. */
    val base: String get() = "http://127.0.0.1:" + TestRepApplication.server.port()

    /** Starts the main screen past onboarding on [face] and lets its first tab come up. */
    fun open(face: MainFragment.Companion.Face): DetailActivity {
        PreferencesManager.saveOnBoarding(app, false)
        PreferencesManager.saveFace(app, MainFragment.serviceName.indexOf(face))
        val activity = AppHost.launch(DetailActivity::class.java, DetailActivity.composeMainDetailsExtra(MainFragment.getInstance(), app))
        AppHost.advance(700)
        return activity
    }

    /** The face on show in the cube. */
    fun face(activity: DetailActivity): FaceTabFragment {
        val main = activity.fragment as MainFragment
        val pager = main.requireView().findViewById<ViewPager>(R.id.pager)
        return main.childFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:${pager.currentItem}") as FaceTabFragment
    }

    fun tabs(face: FaceTabFragment): List<View> {
        val bar = face.requireView().findViewById<LinearLayout>(R.id.bottomNavigation)
        return (0 until bar.childCount).map { bar.getChildAt(it) }
    }

    /** Touches the tab named [name] (tabs answer on ACTION_DOWN) and returns the screen the tab then shows. */
    fun tap(face: FaceTabFragment, name: String): Fragment? {
        tabs(face).first { (it.tag as Service).name == name }
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        AppHost.advance(300)
        return face.detailFragment
    }

    /** The row at [position] of [list], scrolled into view and bound. */
    fun row(list: RecyclerView, position: Int): View {
        AppHost.idleUntil {
            list.scrollToPosition(position)
            AppHost.advance(50)
            list.findViewHolderForAdapterPosition(position) != null
        }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Waits for the app to ask for a screen showing [fragment] and opens it as the system would. */
    fun follow(fragment: Class<out Fragment>): DetailActivity {
        val started = shadowOf(RuntimeEnvironment.getApplication())
        var screen: Intent? = null
        assertTrue(AppHost.idleUntil {
            while (screen == null) screen = (started.nextStartedActivity ?: break).takeIf { fragmentOf(it) == fragment.simpleName }
            screen != null
        })
        return AppHost.launch(DetailActivity::class.java, screen)
    }

    /** The newest screen the app asked for, or null. */
    fun newestScreen(): Intent? {
        val started = shadowOf(RuntimeEnvironment.getApplication())
        var newest: Intent? = null
        while (true) newest = started.nextStartedActivity ?: return newest
    }

    /** The name of the fragment class a DetailActivity [intent] shows. */
    fun fragmentOf(intent: Intent?): String? = intent?.getStringExtra(DetailActivity.FRAGMENT_CLASS)?.substringAfterLast('.')

    fun requests(path: String) = TestRepApplication.server.requests().count { it.substringAfter(' ').startsWith(path) }

    /** Replaces the config the app has fetched at start with the bundled one as changed by [edit]. */
    fun useConfig(edit: (String) -> String) {
        AppHost.idleUntil { app.getSharedPreferences("it.elemedia.calrenex.it.android.prefs", Context.MODE_PRIVATE).contains("remote_config") }
        val json = Gson().toJson(RemoteConfig.getLocalRemoteConfig(app))
        PreferencesManager.saveRemoteConfig(app, Gson().fromJson(edit(json), RemoteConfig::class.java))
    }

    /** A service of the config's form, from its JSON. */
    fun service(json: String): Service = Gson().fromJson(json, Service::class.java)
}
