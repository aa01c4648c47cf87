/*
 * Turns a Parse push into a grouped system notification. onPushReceive pulls the JSON from the
 * com.parse.Data extra and deserialises it into a PushNotification. Once decompressUrl calls back,
 * it loads the push image with Glide, and both success and failure end in createNotification, with
 * or without a large icon. createNotification builds the child notification and a group summary
 * and adds share and read-later actions for news. It takes its notification id and PendingIntent
 * request codes from the id stored by PreferencesManager.
 */
package it.calrenex.rep.receiver

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.parse.ParseAnalytics
import com.parse.ParsePushBroadcastReceiver
import com.parse.ParseUser
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.push.PushNotification
import it.calrenex.rep.persistence.PreferencesManager
import org.json.JSONObject

class PushReceiver : ParsePushBroadcastReceiver(){
    companion object {
        /**
         * This fixed id belongs to the group summary, so each new summary replaces the previous
         * one instead of stacking.
         */
        const val NOTIFICATION_ID = 727
        const val CHANNEL_ID = "727"
        const val GROUP_NEWS = "group_news"
        /**
         * These offsets are added to the per-notification id to form the broadcast request codes.
         * This keeps each notification's share and read-later PendingIntents apart, so
         * FLAG_UPDATE_CURRENT does not overwrite another notification's URL extra.
         */
        const val SHARE_REQUEST = 100
        const val READLATER_REQUEST = 101
    }

    override fun onPushReceive(context: Context?, intent: Intent?) {
        ParseAnalytics.trackAppOpenedInBackground(intent)
        if(intent!=null) {
            val data = intent.extras!!.getString("com.parse.Data")
            val json = JSONObject(data)
            var payload = json.toString()
            // A payload nested under a data key is unwrapped; otherwise the whole object is handed
            // to Gson.
            if(json.has("data"))
                payload = json.getJSONObject("data").toString()
            Log.d("PAYLOAD", payload)
            val pushNotification = Gson().fromJson<PushNotification>(payload, object : TypeToken<PushNotification>() {}.type)
            pushNotification.decompressUrl {
                // With a null context no image is loaded and no notification is posted.
                if(context != null)
                    RepApplication.glideApp
                            .asBitmap().load(pushNotification.image)
                            .listener(object : RequestListener<Bitmap> {
                                // Returning true marks the event as handled, so Glide does not
                                // also notify the target. A failed image load still produces a
                                // notification, just without a large icon.
                                override fun onLoadFailed(
                                        e: GlideException?,
                                        model: Any?,
                                        target: Target<Bitmap>?,
                                        isFirstResource: Boolean
                                ): Boolean {
                                    createNotification(context, pushNotification, null)
                                    return true
                                }

                                override fun onResourceReady(
                                        resource: Bitmap?,
                                        model: Any?,
                                        target: Target<Bitmap>?,
                                        dataSource: DataSource?,
                                        isFirstResource: Boolean
                                ): Boolean {
                                    createNotification(context, pushNotification, resource)
                                    return true
                                }
                            })
                            .submit()
            }
        }
    }

    fun createNotification(context: Context, pushNotification: PushNotification, largeImage: Bitmap?){
        val intent = pushNotification.getIntent(context)
        // A push with no resolvable intent is dropped without touching the stored notification id.
        if(intent != null) {
            // CLEAR_TOP with SINGLE_TOP reuses the target activity if it is already in the stack
            // and clears those above it, rather than opening another copy.
            intent.apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP }
            val notificationId = PreferencesManager.getLastNotificationId(context)
            // The notification id doubles as the request code, so each notification keeps its own
            // content PendingIntent.
            val pIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val summary = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setContentTitle(pushNotification.title)
                    .setSmallIcon(R.drawable.push_icon)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .setGroup(GROUP_NEWS)
                    .setColor(ContextCompat.getColor(context, R.color.rit_bar))

            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.push_icon)
                    .setContentTitle(pushNotification.title)
                    .setContentText(pushNotification.alert)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true)
                    .setGroup(GROUP_NEWS)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(pushNotification.alert))
                    .setColor(ContextCompat.getColor(context, R.color.rit_bar))
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)

            if (largeImage != null)
                notification.setLargeIcon(largeImage)

            if (pushNotification.category == PushNotification.PushCategory.news){ //NEWS
                pushNotification.finalUrl?.let {
                    val shareIntentPush = Intent(context, ShareReceiver::class.java)
                    shareIntentPush.putExtra(Intent.EXTRA_TEXT, it)
                    val broadcastShare = PendingIntent.getBroadcast(context, notificationId + SHARE_REQUEST, shareIntentPush, PendingIntent.FLAG_UPDATE_CURRENT)
                    notification.addAction(R.drawable.share_push, context.resources.getString(R.string.share), broadcastShare)
                    // Read later is offered only when a Parse user is logged in, while share is
                    // added for every news push with a URL.
                    if(ParseUser.getCurrentUser() != null){
                        val readLaterPush = Intent(context, ReadLaterReceiver::class.java)
                        readLaterPush.putExtra(Intent.EXTRA_TEXT, it)
                        val broadcastReadLater = PendingIntent.getBroadcast(context, notificationId + READLATER_REQUEST, readLaterPush, PendingIntent.FLAG_UPDATE_CURRENT)
                        notification.addAction(R.drawable.later_push, context.resources.getString(R.string.read_later), broadcastReadLater)
                    }
                }
            }
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.notify(notificationId, notification.build())
            // The summary is posted only on API 24 and above, where the system bundles
            // notifications by group.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                notificationManager.notify(NOTIFICATION_ID, summary.build())
            // This runs only after the notify calls, so the stored id changes once per posted
            // notification.
            PreferencesManager.updateNotificationId(context)
        }
    }

}
