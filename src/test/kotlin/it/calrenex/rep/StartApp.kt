package it.calrenex.rep

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import it.calrenex.rep.ui.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command (see README): starts the app as a user does, from SplashActivity (or with the VIEW intent of
 * the URL in -Durl=...), answers its permission requests with "allow", lets the splash delay pass, and prints
 * what the screen then shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, SplashActivity::class.java)
        System.getProperty("url")?.takeIf { it.isNotBlank() }?.let {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(it)
        }
        AppHost.launch(SplashActivity::class.java, intent)
        repeat(10) {
            AppHost.idleUntil(1000) { false }
            AppHost.activities.forEach { allowPermissionRequest(it) }
            AppHost.advance(2500)
            AppHost.followStartedActivities()
        }
        val top = AppHost.topActivity()
        println("\n==== The screen ====")
        println(if (top == null) "No activity is open." else AppHost.describe(top))
        AppHost.outsideIntents.forEach { println("Outside the app: $it") }
    }

    private val answered = mutableSetOf<Any>()

    private fun allowPermissionRequest(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (!answered.add(request)) return
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }
}
