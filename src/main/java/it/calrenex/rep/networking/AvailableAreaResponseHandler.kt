/*
 * Passes the ProvicieResponse body straight to the callback with no status check, so an error
 * reply without a body yields null.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.meteo.ProvicieResponse
import retrofit2.Response

class AvailableAreaResponseHandler(val responseReceived: (ProvicieResponse?) -> Unit):
    (Response<ProvicieResponse>) -> Unit {

    override fun invoke(response: Response<ProvicieResponse>) {
        val provincie: ProvicieResponse? = response.body()
        responseReceived(provincie)
    }

}
