/*
 * Forwards the raw entitlement-processing response body to the callback unread; a missing body, as
 * on non-2xx replies, arrives as null.
 */
package it.calrenex.rep.networking

import okhttp3.ResponseBody
import retrofit2.Response

class ApnGatewayProcessSwgEntitlementResponseHandler(val responseReceived: (ResponseBody?) -> Unit):
    (Response<ResponseBody>) -> Unit {

    override fun invoke(response: Response<ResponseBody>) {
        if (response.body() == null) responseReceived(null)
        else responseReceived(response.body())

    }

}
