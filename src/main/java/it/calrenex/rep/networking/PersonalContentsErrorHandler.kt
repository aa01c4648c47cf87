/*
 * Reports a failed personal contents request to the callback as a null feed.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.newsfeed.CWNewsFeed

internal class PersonalContentsErrorHandler(private val responseReceived: (CWNewsFeed?) -> Unit) : Function1<Throwable, Unit> {
    override fun invoke(t: Throwable) {
        responseReceived(null)
    }
}
