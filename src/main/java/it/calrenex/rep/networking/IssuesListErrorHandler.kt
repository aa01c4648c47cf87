/*
 * Turns any failure of the issues request into a null result for the callback, discarding the
 * throwable.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.issue.IssuesResponse

internal class IssuesListErrorHandler(private val responseReceived: (IssuesResponse?) -> Unit) : Function1<Throwable, Unit> {
    override fun invoke(t: Throwable) {
        responseReceived(null)
    }
}
