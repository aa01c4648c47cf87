/*
 * Forwards the SwgEntitlementsResponse body to the callback; null means either an unsuccessful
 * status or an empty reply.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.swg.SwgEntitlementsResponse
import retrofit2.Response

class GoogleSwgEntitlementsResponseHandler(val callback: (SwgEntitlementsResponse?) -> Unit): (Response<SwgEntitlementsResponse>) -> Unit {

    override fun invoke(response: Response<SwgEntitlementsResponse>) {
        callback(response.body())
    }

}
