/*
 * Forwards the personal feed body. Both branches pass what body() returned, so a non-successful
 * response reaches the callback as null, just as a network error does.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.newsfeed.CWNewsFeed
import retrofit2.Response

internal class PersonalContentsResponseHandler(private val responseReceived: (CWNewsFeed?) -> Unit) : Function1<Response<CWNewsFeed>, Unit> {
    override fun invoke(response: Response<CWNewsFeed>) {
        val cWNewsFeed: CWNewsFeed? = response.body()
        if (cWNewsFeed == null) {
            responseReceived(null)
        } else {
            responseReceived(cWNewsFeed)
        }
    }
}
