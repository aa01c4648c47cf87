/*
 * Success callback for a rating request that forwards the Rating body to responseReceived.
 * Retrofit gives a null body for an unsuccessful response.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.newsfeed.Rating
import retrofit2.Response

class ArticleRatingHandler(
    private val articleUrl: String, private val manager: NetworkManager,
    private val vote: Int, private val responseReceived: (Rating?) -> Unit
) : (Response<Rating>) -> Unit {
    override fun invoke(networkResponse: Response<Rating>) {
        responseReceived(networkResponse.body())
    }
}
