/*
 * Unwraps the commentary list from the response body. A missing body and a body without a list
 * both reach the callback as null, so callers cannot tell them apart.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.sport.DirettaResponse
import it.calrenex.rep.model.sport.RsDiretta
import retrofit2.Response

internal class LiveCommentaryResponseHandler(private val responseReceived: (List<RsDiretta>?) -> Unit) : Function1<Response<DirettaResponse>, Unit> {
    override fun invoke(response: Response<DirettaResponse>) {
        val function1: (List<RsDiretta>?) -> Unit = responseReceived
        val body: DirettaResponse? = response.body()
        function1(body?.direttaList)
    }
}
