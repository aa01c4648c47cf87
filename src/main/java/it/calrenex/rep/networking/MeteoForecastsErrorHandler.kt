/*
 * Maps any failure of the forecasts request to a null result for the callback.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.meteo.PrevisionResponse

internal class MeteoForecastsErrorHandler(private val responseReceived: (PrevisionResponse?) -> Unit) : Function1<Throwable, Unit> {
    override fun invoke(t: Throwable) {
        responseReceived(null)
    }
}
