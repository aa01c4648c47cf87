/*
 * Acts as the launch screen. A view link is turned into the matching content screen and the
 * activity closes. Otherwise it waits for an update notice, then requests location and then
 * storage permission, and finally opens the main screen. Control runs from the update callback or
 * the dialog's dismiss through checkLocationPermission, checkStoragePermission and goToMain, and
 * onRequestPermissionsResult picks the chain up again after each system prompt.
 */
package it.calrenex.rep.ui.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.fragment.MainFragment
import it.calrenex.rep.utils.ContentResolverUtils
import it.calrenex.rep.versioning.UpdatesManager

class SplashActivity : AppCompatActivity() {
    companion object {
        /**
         * Request codes tell onRequestPermissionsResult which prompt answered, so they must stay
         * distinct.
         */
        const val LOCATION_PERMISSION = 781
        const val WRITE_PERMISSION = 782
        /**
         * Scheme of app deep links, which is swapped for https before resolving.
         */
        const val APP_PREFIX = "android-app"

        /**
         * A link containing this text opens no content screen; only the login call runs before the
         * activity closes.
         */
        const val FORCE_LOGIN = "force_login"
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Link launches skip the update check and the permission prompts entirely.
        if (intent?.action == Intent.ACTION_VIEW) {
            intent?.data?.let {
                // Login runs for every link that carries data, force_login links included.
                RepApplication.instance.executeLogin()
                val url = it.toString()
                if (!url.contains(FORCE_LOGIN)) {
                    if (url.startsWith("http")) {
                        ContentResolverUtils.resolveIntentFromUrl(this, null, url)?.let { intent ->
                            intent.putExtra("from_key", WebTrekkUtils.FromOrigin.fromGoogleIndex)
                            startActivity(intent)
                        }
                    } else {
                        // App deep link: turn it back into the web URL of the content
                        url?.replace(APP_PREFIX, "https")?.
                            replace("it.elemedia.calrenex.it.android/calrenex/","")?.let {
                            ContentResolverUtils.resolveIntentFromUrl(this, null, it)?.let { intent ->
                                intent.putExtra("from_key", WebTrekkUtils.FromOrigin.fromGoogleIndex)
                                startActivity(intent)
                            }
                        }
                    }
                }
            }
            // Runs whether or not an intent was resolved, so an unresolvable link simply closes
            // the splash.
            finish()
        } else {
            // The callback receives an update notice or null, and null goes straight to the
            // permission chain.
            UpdatesManager.checkForUpdates(this) {
                if (it != null) {
                    // The notice is marked seen and its exposure counted before the dialog
                    // appears.
                    it.setAlreadySeen()
                    it.incrementExposure()
                    AlertDialog.Builder(this, R.style.RitDialogTheme)
                            .setMessage(it.body)
                            .setTitle(it.title)
                            .setPositiveButton(it.okButtonTitle) { _, _ ->
                                WebTrekkUtils.trackMigrationDownload(this)
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + it.bundleId)))
                            }
                            .setOnDismissListener {
                                // Either button or the back key dismisses the dialog, so the
                                // permission chain and the main screen follow even after the store
                                // is opened.
                                checkLocationPermission()
                            }
                            .setOnKeyListener { dialog, keyCode, event ->
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss()
                                }
                                true
                            }
                            .setNegativeButton(it.cancelButtonTitle) { _, _ ->
                                WebTrekkUtils.trackMigrationLater(this)
                            }
                            .show()
                    // The notice is saved as soon as it is shown, without waiting for the user's
                    // choice.
                    UpdatesManager.saveUpdate(this, it)
                } else {
                    checkLocationPermission()
                }

            }
        }
    }

    fun checkLocationPermission() {
        // Below Android M permissions are granted at install, so the runtime prompt is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION)
            } else {
                checkStoragePermission()
            }
        } else {
            checkStoragePermission()
        }

    }

    private fun checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_PERMISSION)
            } else {
                goToMain()
            }
        } else {
            goToMain()
        }
    }

    private fun goToMain() {
        // The 2000 ms delay on the main looper keeps the splash visible for two seconds before the
        // main screen opens and the splash finishes.
        android.os.Handler(Looper.getMainLooper()).postDelayed({
            val baseIntent = DetailActivity.composeMainDetailsExtra(MainFragment.getInstance(), applicationContext)
            startActivity(baseIntent)
            finish()
        }, 2000)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Grant results are not checked, so a refused location still moves on to storage and a
            // refused storage still opens the main screen.
            LOCATION_PERMISSION -> {
                checkStoragePermission()
            }
            WRITE_PERMISSION -> {
                goToMain()
            }

            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
