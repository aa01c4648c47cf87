/*
 * Hands Firebase Cloud Messaging events to the Parse SDK. New tokens go to ParseFCM. A message
 * with a "push_id" key is unpacked and routed through Parse's PushRouter. Any other message is
 * serialized whole and rebroadcast inside the app with the Parse receive action.
 */
package it.calrenex.rep.service

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.parse.PLog
import com.parse.Parse
import com.parse.PushRouter
import com.parse.fcm.ParseFCM
import org.json.JSONException
import org.json.JSONObject

class RepParseFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        val TAG: String = RepParseFirebaseMessagingService::class.java.simpleName
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Keeps the device token held by Parse in step with Firebase each time Firebase issues a
        // new one.
        ParseFCM.register(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // The "push_id" key marks a Parse push; without it the message takes the rebroadcast
        // branch.
        if (remoteMessage.data.containsKey("push_id")) {
            Log.d(TAG, "onMessageReceived")

            val pushId = remoteMessage.data["push_id"]
            val time = remoteMessage.data["time"]
            val data = remoteMessage.data["data"]
            val channel = remoteMessage.data["channel"]
            var pushData: JSONObject? = null
            if (data != null) {
                try {
                    pushData = JSONObject(data)
                } catch (e: JSONException) {
                    // Json was not readable...
                    PLog.e(TAG, "Ignoring push because of JSON exception while processing: $data", e)
                    // A malformed "data" payload drops the whole push, while a missing one is not
                    // an error and reaches the router as null.
                    return
                }
            }
            // Handle the push
            PushRouter.getInstance().handlePush(pushId, time, channel, pushData)
        } else {
            // Not a Parse push: forward the raw data to the Parse push receiver
            val data = Bundle()
            // Every key/value pair of the message becomes one flat JSON object string, e.g. data
            // {title=x} gives {"title":"x"}.
            var jsonData: String? = Gson().toJson(remoteMessage.data)
            if (jsonData == null) {
                jsonData = "{}"
            }
            data.putString("com.parse.Data", jsonData)
            val broadcastIntent = Intent("com.parse.push.intent.RECEIVE")
            broadcastIntent.putExtras(data)
            val appContext = Parse.getApplicationContext()
            // Setting the package limits delivery to receivers inside this app.
            broadcastIntent.setPackage(appContext.packageName)
            appContext.sendBroadcast(broadcastIntent)
        }
    }
}
