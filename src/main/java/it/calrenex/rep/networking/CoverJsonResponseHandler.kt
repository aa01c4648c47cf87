/*
 * Unwraps the NewsFeedResponse and gives only its feed field to the untyped callback, or null when
 * there is no body.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.newsfeed.NewsFeedResponse
import retrofit2.Response

/**
 * network response OK
 */
class CoverJsonResponseHandler(val responseReceived: (Any?) -> Unit):
    (Response<NewsFeedResponse>) -> Unit {

    override fun invoke(response: Response<NewsFeedResponse>) {
        if (response.body() == null) responseReceived(null)
        else responseReceived(response.body()!!.feed)

    }

}
