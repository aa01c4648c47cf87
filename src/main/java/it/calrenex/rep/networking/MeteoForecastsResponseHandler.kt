/*
 * Passes the forecasts body to the callback, null whenever Retrofit marks the response as
 * non-successful.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.meteo.PrevisionResponse
import retrofit2.Response

internal class MeteoForecastsResponseHandler(private val responseReceived: (PrevisionResponse?) -> Unit) : Function1<Response<PrevisionResponse>, Unit> {
    override fun invoke(response: Response<PrevisionResponse>) {
        responseReceived(response.body())
    }
}
