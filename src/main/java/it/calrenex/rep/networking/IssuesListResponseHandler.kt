/*
 * Passes the issues body to the callback. Retrofit gives a null body for a non-successful
 * response, so callers get null for HTTP errors and for network failures alike.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.issue.IssuesResponse
import retrofit2.Response

internal class IssuesListResponseHandler(private val responseReceived: (IssuesResponse?) -> Unit) : Function1<Response<IssuesResponse>, Unit> {
    override fun invoke(response: Response<IssuesResponse>) {
        val body: IssuesResponse? = response.body()
        if (body == null) {
            responseReceived(null)
        } else {
            responseReceived(body)
        }
    }
}
