/*
 * Unwraps the tag list from the topics body, and a missing body gives null. As its type allows,
 * the list itself may be null or hold null entries, so callers must check both.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.newsfeed.Tag
import it.calrenex.rep.model.newsfeed.TopicsResponse
import retrofit2.Response

internal class TopicsListResponseHandler(private val responseReceived: (List<Tag?>?) -> Unit) : Function1<Response<TopicsResponse>, Unit> {
    override fun invoke(response: Response<TopicsResponse>) {
        val topicsResponse: TopicsResponse? = response.body()
        if (topicsResponse == null) {
            responseReceived(null)
        } else {
            responseReceived(topicsResponse.tags)
        }
    }
}
