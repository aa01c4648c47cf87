/*
 * Picks the first Content from the response list, or passes null when the body is missing or
 * empty.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.newsfeed.Content
import retrofit2.Response

class ArticleContentResponseHandler(val responseReceived: (Content?) -> Unit):
    (Response<List<Content>>) -> Unit {

    override fun invoke(response: Response<List<Content>>) {
        if (response.body() == null || response.body()?.size == 0) responseReceived(null)
        else {
            // Any further list items are dropped.
            val content = response.body()!![0]
            responseReceived(content)
        }
    }

}
