/*
 * Success callback passing the UpdatesResponse body to responseReceived. The body is null when
 * Retrofit reports a failed response or an empty one.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.versioning.UpdatesResponse
import retrofit2.Response

class UpdatesResponseHandler(
    private val responseReceived: (UpdatesResponse?) -> Unit
) : (Response<UpdatesResponse>) -> Unit {
    override fun invoke(networkResponse: Response<UpdatesResponse>) {
        responseReceived(networkResponse.body())
    }
}
