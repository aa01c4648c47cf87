/*
 * Forwards the related feed search body, whose type is the model's own Response class rather than
 * Retrofit's. A non-successful call gives null.
 */
package it.calrenex.rep.networking

import retrofit2.Response

internal class RelatedFeedResponseHandler(private val responseReceived: (it.calrenex.rep.model.newsfeed.fastsearch.Response?) -> Unit) : Function1<Response<it.calrenex.rep.model.newsfeed.fastsearch.Response>, Unit> {
    override fun invoke(response: Response<it.calrenex.rep.model.newsfeed.fastsearch.Response>) {
        responseReceived(response.body())
    }
}
