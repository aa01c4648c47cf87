/*
 * Forwards the availability body to the callback; null covers both an unsuccessful status and a
 * successful reply with no body.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.apnProfile.RepContentAvailableResponse
import retrofit2.Response

class CheckRepContentIsAvailableResponseHandler(val callback: (RepContentAvailableResponse?) -> Unit):
    (Response<RepContentAvailableResponse>) -> Unit {

    override fun invoke(response: Response<RepContentAvailableResponse>) {
        callback(response.body())
    }

}
