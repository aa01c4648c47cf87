package it.calrenex.rep.ui.fragment

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.ui.activity.DetailActivity
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment

/**
 * The weather, sport, horoscope and paper tests' way in: the cube as a returning user opens it (guide already
 * seen), its tabs touched, and the screens the app shows.
 */
internal object InfoScreens {

    /** Opens the cube on [face] (0 Rit, 1 Rep, 2 RepTV, 3 In Edicola) once the start work has stored the cities. */
    fun openCube(face: Int = 0): DetailActivity {
        val app = RuntimeEnvironment.getApplication()
        PreferencesManager.saveOnBoarding(app, false)
        PreferencesManager.saveFace(app, face)
        AppHost.idleUntil { PreferencesManager.getAvailableLocations(app) != null }
        return AppHost.launch(DetailActivity::class.java, DetailActivity.composeMainDetailsExtra(MainFragment.getInstance(), app))
    }

    /** Every fragment in [activity], nested ones included. */
    fun fragments(activity: FragmentActivity): List<Fragment> {
        val all = mutableListOf<Fragment>()
        fun walk(f: Fragment) {
            all.add(f)
            f.childFragmentManager.fragments.forEach { walk(it) }
        }
        activity.supportFragmentManager.fragments.forEach { walk(it) }
        return all
    }

    /** The visible fragment of type [T] in [activity], once it shows (the app's own short delays pass meanwhile). */
    inline fun <reified T : Fragment> await(activity: FragmentActivity): T {
        var found: T? = null
        val shown = AppHost.advanceUntil {
            found = fragments(activity).filterIsInstance<T>().lastOrNull { it.isVisible }
            found != null
        }
        assertTrue("${T::class.java.simpleName} not shown: ${fragments(activity).map { it.javaClass.simpleName }}", shown)
        return found!!
    }

    /** Touches the tab of the service [tag] in the bottom bar of the face that has it, as a finger does. */
    fun tapTab(activity: FragmentActivity, tag: Int) {
        val face = fragments(activity).filterIsInstance<FaceTabFragment>().first { f -> f.services.any { it.tag == tag } }
        val bar = face.view!!.findViewById<LinearLayout>(R.id.bottomNavigation)
        val item = (0 until bar.childCount).map { bar.getChildAt(it) }.first { (it.tag as Service).tag == tag }
        val now = SystemClock.uptimeMillis()
        item.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        AppHost.idle()
    }

    /** The row of [list] at [position], once the list has it, scrolled into view and laid out. */
    fun row(list: RecyclerView, position: Int): View {
        var row: View? = null
        assertTrue("row $position of ${list.adapter?.itemCount} (${list.width}x${list.height})", AppHost.idleUntil {
            if (list.adapter?.itemCount ?: 0 > position) {
                list.scrollToPosition(position)
                list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
                list.layout(list.left, list.top, list.right, list.bottom)
                row = list.findViewHolderForAdapterPosition(position)?.itemView
            }
            row != null
        })
        return row!!
    }
}
