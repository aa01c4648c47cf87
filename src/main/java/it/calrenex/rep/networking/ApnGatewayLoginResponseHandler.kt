/*
 * Hands the login response body to the callback; Retrofit gives no body for non-2xx replies, so
 * those arrive as null.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.apnProfile.UserProfile
import retrofit2.Response

class ApnGatewayLoginResponseHandler(val responseReceived: (UserProfile?) -> Unit): (Response<UserProfile>) -> Unit {

    override fun invoke(response: Response<UserProfile>) {
        if (response.body() == null) responseReceived(null)
        else responseReceived(response.body())

    }

}
