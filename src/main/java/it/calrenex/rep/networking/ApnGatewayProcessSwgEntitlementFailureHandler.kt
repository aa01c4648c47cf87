/*
 * Reports any failed entitlement-processing call to the callback as a null body.
 */
package it.calrenex.rep.networking

import okhttp3.ResponseBody

class ApnGatewayProcessSwgEntitlementFailureHandler(val responseReceived: (ResponseBody?) -> Unit): (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        responseReceived(null)
    }

}
