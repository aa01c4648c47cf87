package it.calrenex.rep

import android.Manifest
import org.robolectric.Shadows.shadowOf

/**
 * The app as the host runs it: the install-time permissions of the manifest are granted, as an installer would, before
 * RepApplication starts. Runtime permissions (location, storage, phone) are left to each test.
 */
class TestRepApplication : RepApplication() {

    override fun onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WAKE_LOCK, Manifest.permission.FOREGROUND_SERVICE)
        super.onCreate()
    }
}
