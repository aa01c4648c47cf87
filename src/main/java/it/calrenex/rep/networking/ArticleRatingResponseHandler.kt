/*
 * Forwards the Rating body to the callback; a missing body, as Retrofit gives for non-2xx replies,
 * arrives as null.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.newsfeed.Rating
import retrofit2.Response

class ArticleRatingResponseHandler(val articleUrl: String, val networkManager: NetworkManager, val responseReceived: (Rating?) -> Unit): (Response<Rating>) -> Unit{

    override fun invoke(response: Response<Rating>) {
            val rating: Rating? =  response.body()
            responseReceived(rating)

    }

}
