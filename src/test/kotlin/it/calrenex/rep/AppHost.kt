package it.calrenex.rep

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the part of the system around the app in the tests: runs the main looper while the app's background
 * work answers, starts the activities the app asks for, and reads what the screen shows.
 */
object AppHost {

    /** The activities started so far, the newest last. */
    val activities = mutableListOf<Activity>()

    /** Intents the app started that no activity of the app handles (browser, store, mail, share). */
    val outsideIntents = mutableListOf<Intent>()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper until [done] holds, for up to [timeoutMs]; returns whether it did. Until then, a [done]
     * that fails (a view or adapter not there yet) counts as not yet.
     */
    fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (try { done() } catch (notYet: Throwable) { false }) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** Lets [ms] of the app's own delays pass on the main looper. */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

    /** Like [idleUntil], but lets 100 ms of the main looper's time pass each round, so the app's delayed work runs. */
    fun advanceUntil(timeoutMs: Long = 10000, done: () -> Boolean) = idleUntil(timeoutMs) { advance(100); done() }

    fun <T : Activity> launch(activityClass: Class<T>, intent: Intent? = null): T {
        val start = intent ?: Intent(RuntimeEnvironment.getApplication(), activityClass)
        return Robolectric.buildActivity(activityClass, start).setup().get().also { activities.add(it) }
    }

    /** Starts, as the system would, every activity of the app that the app asked for; returns the newest. */
    @Suppress("UNCHECKED_CAST")
    fun followStartedActivities(): Activity? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedActivity ?: break
            // The permission dialog is answered through the activity (see the tests' permission answers)
            if (intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") continue
            val component = intent.component
            if (component == null || component.packageName != RuntimeEnvironment.getApplication().packageName) {
                outsideIntents.add(intent)
                continue
            }
            launch(Class.forName(component.className) as Class<Activity>, intent)
        }
        return topActivity()
    }

    /**
     * Answers [activity]'s open permission dialog as the system does (all asked permissions granted or all denied),
     * through the activity's own result dispatch; returns the permissions asked, or null when no dialog is open.
     */
    fun answerPermissionRequest(activity: Activity, grant: Boolean): List<String>? {
        val open = Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest").apply { isAccessible = true }
        if (!open.getBoolean(activity)) return null
        val request = shadowOf(activity).lastRequestedPermission
        if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })
        Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(activity, request.requestCode, answer)
        return request.requestedPermissions.toList()
    }

    fun topActivity(): Activity? = activities.lastOrNull { !it.isFinishing && !it.isDestroyed }

    /** The texts the user can see in [activity]'s window, in layout order. */
    fun visibleTexts(activity: Activity): List<String> = visibleTexts(activity.window.decorView)

    /** The texts the user can see in [root] (a dialog's window, a list row), in layout order. */
    fun visibleTexts(root: View): List<String> {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString().trim())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return texts
    }

    /** What the screen shows: the activity and fragments on top, then the visible texts. */
    fun describe(activity: Activity): String = buildString {
        append("Activity: ").append(activity.javaClass.simpleName).append('\n')
        if (activity is FragmentActivity) {
            val fragments = activity.supportFragmentManager.fragments.filter { it.isVisible }
            append("Fragments: ").append(fragments.joinToString { it.javaClass.simpleName }).append('\n')
        }
        visibleTexts(activity).forEach { append("  ").append(it).append('\n') }
    }
}
