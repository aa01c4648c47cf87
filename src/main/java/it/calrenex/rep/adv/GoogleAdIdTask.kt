package it.calrenex.rep.adv

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * Reads the Google advertising id off the main thread and hands it to the listener on the main
 * thread. The id is null when it can't be read, for example without Google Play services.
 */
class GoogleAdIdTask {

    interface GoogleAdIdListener {
        fun onReceive(adId: String?)
    }

    private var listener: GoogleAdIdListener? = null

    fun setListener(l: GoogleAdIdListener) {
        listener = l
    }

    fun getGoogleAdId(context: Context) {
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            val adId = try {
                AdvertisingIdClient.getAdvertisingIdInfo(context).id
            } catch (e: Exception) {
                null
            }
            mainHandler.post { listener?.onReceive(adId) }
        }.start()
    }
}
