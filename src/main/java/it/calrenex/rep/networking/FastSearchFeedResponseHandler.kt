/*
 * Forwards the search body to the callback; the import alias keeps the model Response apart from
 * Retrofit's Response wrapper.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.newsfeed.fastsearch.Response as FastSearchResponse
import retrofit2.Response

class FastSearchFeedResponseHandler(val responseReceived: (FastSearchResponse?) -> Unit):
    (Response<FastSearchResponse>) -> Unit {

    override fun invoke(response: Response<FastSearchResponse>) {
        responseReceived(response.body())
    }

}
