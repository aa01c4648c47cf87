/*
 * Requests Krux segmentation for a page URL through NetworkManager, using the mapping URL from the
 * remote Krux config.
 */
package it.calrenex.rep.tracking.krux

import android.content.Context
import it.calrenex.rep.model.remoteConfig.KruxConfig
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.tracking.krux.model.KruxResponse

class KruxManager (val context: Context?, val kruxConfig: KruxConfig) {

    fun getKruxUrl (url: String, callback: ((KruxResponse?) -> Unit)?)  {
        // With a null context no request is made and the callback is never called.
        if (context != null) {
            val networkManager = NetworkManager(context)
            networkManager.getKruxSegmentation(kruxConfig.mappingUrl, url, callback)
        }
    }
}
