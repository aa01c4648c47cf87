/*
 * Base activity for the app's screens. On every start and stop it reports to WebTrekkUtils. It
 * tracks in onSavedState whether fragment transactions are still allowed, and on resume it
 * registers itself as RepApplication's current activity. Once per RepApplication instance it reads
 * the fused provider's last location and reverse-geocodes it into
 * RepApplication.lastKnownLocation. onCreate must assign fusedLocationClient before any lookup,
 * including one started from the permission callback. It also handles request 101, which drives
 * PlayerManager from a player screen's result.
 */
package it.calrenex.rep.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.PersistableBundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.meteo.LocationComponents
import it.calrenex.rep.player.PlayerManager
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.fragment.MeteoFragment

import java.util.Locale

open class BaseActivity : AppCompatActivity() {

    /**
     * this is true once the instance state has been saved or the activity destroyed, false otherwise.
     */
    protected var onSavedState = false


    override fun onStart() {
        super.onStart()
        WebTrekkUtils.activityStart(this)
    }

    override fun onStop() {
        super.onStop()
        WebTrekkUtils.activityStop(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // After destroy the flag stays true, so code that checks it, such as BasePaywallActivity's
        // fragment methods, skips transactions on a dead activity.
        onSavedState = true
    }

    // The getter always reads the origin from the launching intent, falling back to the default.
    var fromOrigin: WebTrekkUtils.FromOrigin = WebTrekkUtils.FromOrigin.fromDefault
        get() = (this.intent?.getSerializableExtra("from_key")
                ?: WebTrekkUtils.FromOrigin.fromDefault) as WebTrekkUtils.FromOrigin

    /**
     * Once the extra is removed, later reads of fromOrigin fall back to fromDefault.
     */
    fun resetFromOrigin() {
        if (intent != null && intent.hasExtra("from_key")) {
            intent?.removeExtra("from_key")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reset on every creation, so a recreated activity can run fragment transactions again.
        onSavedState = false

        // Must come before any getLastKnownLocation call, or the lateinit field is read
        // uninitialised.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // The flag is set even when permission is missing, so later activities never retry here. A
        // grant that arrives through onRequestPermissionsResult still triggers a lookup.
        // Subclasses opt out through askLocationPermission.
        if (askLocationPermission() && !RepApplication.instance.locationRequested) {
            RepApplication.instance.locationRequested = true
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    getLastKnownLocation()
                }
            } else {
                // Below API 23 permissions are granted at install. getLastKnownLocation still
                // checks them itself.
                getLastKnownLocation()
            }
        }

    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)

        onSavedState = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Both onSaveInstanceState overloads set the flag, whichever one the framework calls.
        onSavedState = true
    }

    override fun onResume() {
        super.onResume()
        RepApplication.instance.appIsInBackground = false
        RepApplication.instance.currentActivity = this;
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only MeteoFragment's LOCATION_PERMISSION code is handled. An empty grantResults, as on
        // an interrupted request, does nothing.
        when (requestCode) {
            MeteoFragment.LOCATION_PERMISSION -> {

                if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    getLastKnownLocation()
                }
            }
        }
    }

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Subclasses return false to skip the one-time location lookup, as
     * EnablePushNotificationActivity does.
     */
    open fun askLocationPermission() = true

    private fun getLastKnownLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            // A null location, meaning no known fix, leaves lastKnownLocation unchanged.
            fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                val g = Geocoder(this, Locale.getDefault())
                location?.let {
                    try {
                        val adresses =
                                g.getFromLocation(it.latitude, it.longitude, 1)
                        if (!adresses.isEmpty()) {
                            val address = adresses[0]
                            RepApplication.instance.lastKnownLocation = LocationComponents(address)
                        }
                    } catch (ignored: Exception) {
                    }
                }
            }
        }
    }

    // Player result: -2 closes the player, RESULT_OK seeks to the returned position.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // For example, RESULT_OK with seek_time 42 calls goToPosition(42), and a missing extra
        // passes -1. Any other request code goes to super.
        if (requestCode == 101) {
            if (resultCode == -2) {
                PlayerManager.getInstance().disappear()
            }
            if (resultCode == Activity.RESULT_OK && data != null) {
                val sec = data.getIntExtra("seek_time", -1)
                PlayerManager.getInstance().goToPosition(sec)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)

        }


    }
}
