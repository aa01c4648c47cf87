package it.calrenex.rep

import android.Manifest
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import com.bumptech.glide.Glide
import contentserver.ContentServer
import contentserver.SharedServer
import it.calrenex.rep.service.audio.StreamPlayerService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app as this host runs it: the local content server is up on this machine (the port the app's settings name),
 * the install-time permissions of the manifest are granted, as an installer would, and the content providers the
 * manifest declares are created, as the system does, before RepApplication starts; the player service the screens
 * bind to answers their bindService with its binder. Runtime permissions (location, storage, phone) are left to
 * each test.
 */
class TestRepApplication : RepApplication() {

    companion object {
        /** One server for the whole test run, on the port this build wrote into the app's settings. */
        val server: ContentServer get() = SharedServer.server
    }

    override fun onCreate() {
        server.port()
        // A new test (a new process): the screens and intents the host saw in earlier tests are gone
        AppHost.activities.clear()
        AppHost.outsideIntents.clear()
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WAKE_LOCK, Manifest.permission.FOREGROUND_SERVICE)
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        // Retrofit answers on the main thread only on a device (it checks java.vm.name), as the app expects
        val vmName = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try { Class.forName("retrofit2.Platform") } finally { System.setProperty("java.vm.name", vmName) }
        // Parse keeps the first test's application in its statics (its own tests' reset clears them): each test's
        // application starts Parse afresh, as a new process would
        Class.forName("com.parse.Parse").getDeclaredMethod("destroy").apply { isAccessible = true }.invoke(null)
        // Glide too keeps the first test's application, with its caches: each test starts it afresh
        Glide.tearDown()
        super.onCreate()
        val player = Intent(this, StreamPlayerService::class.java)
        val service = Robolectric.buildService(StreamPlayerService::class.java, player).create().get()
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(player,
            ComponentName(this, StreamPlayerService::class.java), service.onBind(player))
    }

    /**
     * The test is over (a process would end here): the app's requests still in flight (the start's logins, Parse's
     * saves) answer now, in this test, and not on the main looper of the next one before its application exists.
     */
    override fun onTerminate() {
        var seen = -1
        var since = 0L
        AppHost.idleUntil(5000) {
            val count = server.requests().size
            if (count != seen) {
                seen = count
                since = System.currentTimeMillis()
            }
            System.currentTimeMillis() - since > 300
        }
        super.onTerminate()
    }
}
