/*
 * Reports any failed fast search request to the callback as a null result, dropping the throwable.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.newsfeed.fastsearch.Response as FastSearchResponse

class FastSearchFeedFailureHandler(val responseReceived: (FastSearchResponse?) -> Unit):
    (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        responseReceived(null)
    }

}
