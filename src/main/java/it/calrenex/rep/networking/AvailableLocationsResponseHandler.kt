/*
 * Passes the ComuniResponse body straight to the callback; an unsuccessful reply without a body
 * reaches it as null.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.meteo.ComuniResponse
import retrofit2.Response

class AvailableLocationsResponseHandler(val responseReceived: (ComuniResponse?) -> Unit):
    (Response<ComuniResponse>) -> Unit {

    override fun invoke(response: Response<ComuniResponse>) {
        val comuni: ComuniResponse? = response.body()
        responseReceived(comuni)
    }

}
