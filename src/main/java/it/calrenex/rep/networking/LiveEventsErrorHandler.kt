/*
 * Reports a failed live results request as a null list, dropping the throwable.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.sport.RsRisultato

internal class LiveEventsErrorHandler(private val responseReceived: (List<RsRisultato>?) -> Unit) : Function1<Throwable, Unit> {
    override fun invoke(t: Throwable) {
        responseReceived(null)
    }
}
