/*
 * Hands the match detail body straight to the callback, which gets null when Retrofit reports a
 * non-successful response.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.sport.DettaglioPartitaResponse
import retrofit2.Response

internal class LiveDetailResponseHandler(private val responseReceived: (DettaglioPartitaResponse?) -> Unit) : Function1<Response<DettaglioPartitaResponse>, Unit> {
    override fun invoke(response: Response<DettaglioPartitaResponse>) {
        responseReceived(response.body())
    }
}
