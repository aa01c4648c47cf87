/*
 * Forwards the daily forecast body unchanged. A non-successful response yields null, the same
 * value the error handler delivers.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.meteo.DailyForecastResponse
import retrofit2.Response

internal class MeteoForecastDetailsResponseHandler(private val responseReceived: (DailyForecastResponse?) -> Unit) : Function1<Response<DailyForecastResponse>, Unit> {
    override fun invoke(response: Response<DailyForecastResponse>) {
        responseReceived(response.body())
    }
}
