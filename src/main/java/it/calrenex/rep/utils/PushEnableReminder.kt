/*
 * Decides when to prompt the user to turn on push notifications by counting app launches while
 * pushes stay off. The count is kept in the default shared preferences of the passed context.
 * showPushEnabledIfNeeded is the entry point. It asks checkIfPushesAreEnabled, which combines the
 * system-level check with the stored subscription flags. It then either clears the counter or
 * advances it, and once the limit is reached it opens EnablePushNotificationActivity.
 */
package it.calrenex.rep.utils

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log

import androidx.core.app.NotificationManagerCompat

import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.ui.activity.EnablePushNotificationActivity

object PushEnableReminder {
    private val LAUCHES_WITHOUT_PUSH = "launches_without_push_enabled"
    private val ALREADY_SHOWN_KEY = "push_shown"
    /**
     * The stored count is compared with this limit before it is incremented, so with 8 the prompt
     * opens on the ninth consecutive call made while pushes are off.
     */
    private val SHOW_AFTER_LIMIT = 8

    @JvmStatic
    private fun getLaunchesWithoutPush(context: Context?): Int {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(LAUCHES_WITHOUT_PUSH, 0)

    }

    @JvmStatic
    private fun setLaunchesWithoutPush(context: Context?, launches: Int) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putInt(LAUCHES_WITHOUT_PUSH, launches).apply()
    }

    @JvmStatic
    private fun incrementLaunchesWithoutPush(context: Context?) {
        // A missing key reads as 0, so the first launch with pushes off stores 1.
        setLaunchesWithoutPush(context, getLaunchesWithoutPush(context) + 1)
    }

    @JvmStatic
    private fun resetLaunchesWithoutPush(context: Context?) {
        // Removing the key instead of writing 0 makes the next read fall back to the default 0 in
        // getLaunchesWithoutPush.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .remove(LAUCHES_WITHOUT_PUSH)
                .apply()
    }

    @JvmStatic
    private fun setPushShown(context: Context?) {
        // Uses commit, so the flag is written synchronously, unlike the apply calls used for the
        // counter.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(ALREADY_SHOWN_KEY, true)
                .commit()
    }

    @JvmStatic
    fun checkIfPushAreSystemEnabled(context: Context?): Boolean {
        // A null context, or notifications blocked for the whole app, short-circuits to false.
        if (context == null || !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 notifications can also be muted per channel. A missing channel with this
            // id counts as enabled, and only IMPORTANCE_NONE disables it.
            val mNotificationManager = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val mNotificationChannel = mNotificationManager.getNotificationChannel("727")
            return mNotificationChannel == null || mNotificationChannel.importance != NotificationManager.IMPORTANCE_NONE
        }
        // Below API 26 the app-wide switch is the only check.
        return true
    }

    // Pushes count as enabled when the system allows them and at least one subscription is active
    @JvmStatic
    private fun checkIfPushesAreEnabled(context: Context?): Boolean {
        val systemEnabled = checkIfPushAreSystemEnabled(context)
        var enablePush=false
        var enableRit=false
        var enableRtv=false
        if(context!=null){
            val remoteConfig= PreferencesManager.getRemoteConfig(context)
            enablePush=ParseUtils.getNotificationsEnabled()
            // Rit counts as on only if some topic other than "rep" and "video" is subscribed. For
            // example, ["rep","video"] filters to empty and gives false, and a null list gives
            // size 0.
            enableRit= (ParseUtils.getTopicsList(remoteConfig.ritSettings)?.filter{it !="rep" && it !="video"}?.size ?: 0)>0
            // Rtv counts as on only when the "reptv" topic is present.
            enableRtv= (ParseUtils.getTopicsList(remoteConfig.rtvSettings)?.filter{it =="reptv"}?.size ?: 0)>0
        }

        return (systemEnabled && (enablePush || enableRit || enableRtv))


    }

    @JvmStatic
    fun showPushEnabledIfNeeded(context: Context?): Boolean{
        // Any enabled state clears the counter, so only consecutive launches with pushes off build
        // up toward the limit.
        if (checkIfPushesAreEnabled(context)){
            Log.d("PUSH", "PUSH ENABLED")
            resetLaunchesWithoutPush(context)
        }else {
            Log.d("PUSH", "PUSH DISABLED " + getLaunchesWithoutPush(context))
            // Returns true only on the call that opens the activity, and that call does not
            // increment the counter.
            if (getLaunchesWithoutPush(context) >= SHOW_AFTER_LIMIT){
                showEnablePushNotificationActivity(context)
                return true
            }else {
                incrementLaunchesWithoutPush(context)
            }
        }
        return false
    }

    @JvmStatic
    private fun showEnablePushNotificationActivity(context: Context?) {
        // The counter is cleared here, so after the prompt a full new run of launches with pushes
        // off is needed before it shows again.
        setPushShown(context)
        resetLaunchesWithoutPush(context)
        val intent = Intent(context, EnablePushNotificationActivity::class.java)
        // NEW_TASK is required when starting an activity from a context that is not an Activity,
        // such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context?.startActivity(intent)
    }
}
