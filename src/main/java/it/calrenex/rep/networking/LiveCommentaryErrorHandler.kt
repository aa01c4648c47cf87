/*
 * Reports any live commentary request failure as a null list, discarding the throwable.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.sport.RsDiretta

internal class LiveCommentaryErrorHandler(private val responseReceived: (List<RsDiretta>?) -> Unit) : Function1<Throwable, Unit> {
    override fun invoke(t: Throwable) {
        responseReceived(null)
    }
}
