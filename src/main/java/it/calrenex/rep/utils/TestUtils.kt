/*
 * Sends a fixed, hand-written push payload straight to PushReceiver as a broadcast. This lets the
 * receiver's push handling be exercised without a real push arriving.
 */
package it.calrenex.rep.utils

import android.content.Context
import android.content.Intent

import it.calrenex.rep.receiver.PushReceiver

class TestUtils {
  companion object {
      fun sendTestPush(context: Context) {
        // The explicit component means only this app's PushReceiver gets the broadcast.
        val pushIntent = Intent(context, PushReceiver::class.java)
        pushIntent.setAction("com.parse.push.intent.RECEIVE")
        // The payload goes in as a raw JSON string extra. It is not parsed or validated here.
        pushIntent.putExtra("com.parse.Data", "{\"subtitle\":\"Questo è un test\",\"_mediaAlt\":\"In caso di mancato caricamento dell\\u0027immagine\",\"_mediaUrl\":\"https://www.tucomunica.it/wp-content/uploads/2019/05/i-migliori-siti-per-corsi-e-formazione-online-in-italiano.jpg\",\"_h\":\"LHn16dDLS5bIMMwFo2QKnwAAAAAA\",\"_m\":\"NDE6MTE0OjA\",\"_r\":\"4bf96729-4eb4-4b93-9404-c02f814a7c14\",\"_mt\":\"1\",\"_od\":\"https://newspaper.example/edicola/catalogogenerale.jsp\",\"_sid\":\"SFMC\",\"alert\":\"Scegli l\\u0027abbonamento più adatto a te\",\"sound\":\"default\",\"title\":\"Test 3 Android\"}\n")
        context.sendBroadcast(pushIntent)
      }
  }
}
