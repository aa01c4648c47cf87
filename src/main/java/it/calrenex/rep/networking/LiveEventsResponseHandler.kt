/*
 * Extracts the results list from the response body. The callback gets null when the body or its
 * list is missing, the same value the error handler sends.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.sport.RisultatoResponse
import it.calrenex.rep.model.sport.RsRisultato
import retrofit2.Response

internal class LiveEventsResponseHandler(private val responseReceived: (List<RsRisultato>?) -> Unit) : Function1<Response<RisultatoResponse>, Unit> {
    override fun invoke(response: Response<RisultatoResponse>) {
        val function1: (List<RsRisultato>?) -> Unit = responseReceived
        val body: RisultatoResponse? = response.body()
        function1(body?.risultatoList)
    }
}
