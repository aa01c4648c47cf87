/*
 * Builds a Google Ad Manager request, optionally adding the device location, a stored advertising
 * ID and a section name as custom targeting.
 */
package it.calrenex.rep.utils

import android.location.Location
import android.text.TextUtils
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import it.calrenex.rep.RepApplication
import it.calrenex.rep.persistence.PreferencesManager

class AdvUtils {

    companion object {

        /**
         * Targeting key for the ID returned by PreferencesManager.getIDFA.
         */
        val KUID = "kuid"
        val KSG = "ksg"

        fun getPublisherAdRequest(location: Location?, section: String?): PublisherAdRequest {
            val publisherAdRequestBuilder = PublisherAdRequest.Builder()

            location?.let {
                publisherAdRequestBuilder.setLocation(it)
            }

            val idfa =
                PreferencesManager.getIDFA(RepApplication.instance)
            // TextUtils.isEmpty is true for null or zero length, so a missing ID adds no kuid key.
            if (!TextUtils.isEmpty(
                    PreferencesManager.getIDFA(RepApplication.instance)
                )
            ) {
                publisherAdRequestBuilder.addCustomTargeting(KUID, idfa)
            }
            // A null or empty section adds no sezione key, just as a null location adds no
            // location.
            if (!TextUtils.isEmpty(section)) {
                publisherAdRequestBuilder.addCustomTargeting("sezione", section)
            }
            return publisherAdRequestBuilder.build()
        }
    }
}
