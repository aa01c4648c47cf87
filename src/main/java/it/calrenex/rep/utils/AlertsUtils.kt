/*
 * Shows yes/no dialogs and reports the user's choice through a Boolean callback. Each dialog is
 * built only inside the PreferencesManager.getRemoteConfig callback. Exceptions thrown inside the
 * try block are swallowed, and in that case the callback is not called.
 */
package it.calrenex.rep.utils

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.networking.interceptor.AuthInterceptor
import it.calrenex.rep.persistence.PreferencesManager

class AlertsUtils {

    companion object {

        /**
         * The positive button puts the logged-in user's auth parameters into the registration
         * feedUrl, opens the result through ContentResolverUtils and then reports true. The
         * negative button reports false.
         */
        fun showLoginMissing(activity: Activity, callback: (Boolean) -> Unit) {
            try {
                PreferencesManager.getRemoteConfig(activity) { remoteConfig ->
                    val dialog = AlertDialog.Builder(activity, R.style.RitDialogTheme)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.login_required_message)
                        .setPositiveButton(R.string.login) { _, _ ->
                            remoteConfig.registrazioneService?.feedUrl?.let {
                                // If registrazioneService or feedUrl is null, or this call returns
                                // null, the ?.let chain stops. The callback then never fires, even
                                // though the user tapped login.
                                AuthInterceptor
                                    .replaceAuthParamsInUrl(
                                        activity,
                                        it,
                                        RepApplication.instance.loggedInUser
                                    )
                            }?.let {
                                ContentResolverUtils.resolveContentUrl(activity, null, it)
                                // True is reported only after the URL has been passed to the
                                // resolver.
                                callback(true)
                            }
                        }
                        .setNegativeButton(R.string.later) { _, _ ->
                            callback(false)
                        }
                        .create()
                    dialog.show()
                }
            } catch (e: Exception) {
                // failures while showing the dialog are ignored
            }
        }

        /**
         * Asks the user to confirm removal from favourites, with a fixed message and yes/no
         * buttons.
         */
        fun showDeleteConfirmation(activity: Activity, callback: (Boolean) -> Unit) {
            try {
                PreferencesManager.getRemoteConfig(activity) { remoteConfig ->
                    val dialog = AlertDialog.Builder(activity, R.style.RitDialogTheme)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.remove_from_favorites_message)
                        .setPositiveButton(android.R.string.yes) { _, _ ->
                            callback(true)
                        }
                        .setNegativeButton(android.R.string.no) { _, _ ->
                            callback(false)
                        }
                        .create()
                    // No cancel listener is set, so dismissing the dialog without pressing a
                    // button calls neither branch and the callback never fires.
                    dialog.show()
                }
            } catch (e: Exception) {
                // failures while showing the dialog are ignored
            }
        }
    }
}
