/*
 * Reports a failed rating call as a null rating, giving callers one nullable path for errors.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.newsfeed.Rating

class ArticleRatingFailureHandler(val articleUrl: String, val networkManager: NetworkManager, val responseReceived: (Rating?) -> Unit): (Throwable) -> Unit{

    override fun invoke(throwable: Throwable) {
        responseReceived(null)
    }

}
