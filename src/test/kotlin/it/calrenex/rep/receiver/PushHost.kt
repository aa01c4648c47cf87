/*
 * Feeds push data into the app's Firebase messaging service and exposes the shadowed notification
 * manager. Push tests use it to go from raw message data to the notifications the app posts.
 */
package it.calrenex.rep.receiver

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import it.calrenex.rep.service.RepParseFirebaseMessagingService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A push as Firebase hands it to the app, and the notifications the app then posts. */
object PushHost {

    fun receive(vararg data: Pair<String, String>) {
        // Each pair becomes one string entry of the message data, and a repeated key keeps its
        // last value because Bundle.putString overwrites.
        val message = Bundle().apply { data.forEach { putString(it.first, it.second) } }
        // A new service is built and created for each push, so the service object itself carries
        // nothing from one call to the next.
        Robolectric.buildService(RepParseFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(message))
    }

    fun notifications() =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
}
