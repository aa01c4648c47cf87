/*
 * Reports a failed share dictionary request as null to the callback, discarding the exception.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.newsfeed.share.ShareResponse

internal class ShareDictionaryErrorHandler(private val responseReceived: (ShareResponse?) -> Unit) : Function1<Throwable, Unit> {
    override fun invoke(e: Throwable) {
        responseReceived(null)
    }
}
