/*
 * Signals a failed match detail request to the callback as null, ignoring the error itself.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.sport.DettaglioPartitaResponse

internal class LiveDetailErrorHandler(private val responseReceived: (DettaglioPartitaResponse?) -> Unit) : Function1<Throwable, Unit> {
    override fun invoke(t: Throwable) {
        responseReceived(null)
    }
}
