/*
 * Reports a failed request for one personal section as null, dropping the throwable.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.newsfeed.CWNewsFeed.Section

internal class PersonalContentsForSectionErrorHandler(private val responseReceived: (Section?) -> Unit) : Function1<Throwable, Unit> {
    override fun invoke(t: Throwable) {
        responseReceived(null)
    }
}
