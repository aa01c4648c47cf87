/*
 * Reports a failed related feed search as null to the callback, ignoring the throwable.
 */
package it.calrenex.rep.networking

internal class RelatedFeedErrorHandler(private val responseReceived: (it.calrenex.rep.model.newsfeed.fastsearch.Response?) -> Unit) : Function1<Throwable, Unit> {
    override fun invoke(t: Throwable) {
        responseReceived(null)
    }
}
