package it.calrenex.rep

import android.content.Intent
import android.net.Uri
import it.calrenex.rep.ui.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/**
 * The start command (see README): starts the app as a user does, from SplashActivity (or with the VIEW intent of
 * the URL in -Durl=...; 127.0.0.1:8765 stands for the content server), answers its permission requests with
 * "allow", lets the splash delay pass, and prints what the screen then shows. Not part of the test run.
 */
@RunWith(RepTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, SplashActivity::class.java)
        System.getProperty("url")?.takeIf { it.isNotBlank() }?.let {
            intent.action = Intent.ACTION_VIEW
            // the app's settings name 127.0.0.1:8765; this build's server listens on the port it reserved
            intent.data = Uri.parse(it.replace("127.0.0.1:8765", "127.0.0.1:" + TestRepApplication.server.port()))
        }
        AppHost.launch(SplashActivity::class.java, intent)
        repeat(10) {
            AppHost.idleUntil(1000) { false }
            AppHost.activities.forEach { AppHost.answerPermissionRequest(it, true) }
            AppHost.advance(2500)
            AppHost.followStartedActivities()
        }
        val top = AppHost.topActivity()
        println("\n==== The screen ====")
        println(if (top == null) "No activity is open." else AppHost.describe(top))
        AppHost.outsideIntents.forEach { println("Outside the app: $it") }
    }
}
