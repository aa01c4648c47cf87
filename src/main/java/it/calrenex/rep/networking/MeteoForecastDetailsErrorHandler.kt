/*
 * Maps any failure of the daily forecast request to a null result for the callback.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.meteo.DailyForecastResponse

internal class MeteoForecastDetailsErrorHandler(private val responseReceived: (DailyForecastResponse?) -> Unit) : Function1<Throwable, Unit> {
    override fun invoke(t: Throwable) {
        responseReceived(null)
    }
}
