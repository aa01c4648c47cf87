/*
 * Forwards the share dictionary body. A non-successful response arrives as null, the same value
 * the error handler sends on failure.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.newsfeed.share.ShareResponse
import retrofit2.Response

internal class ShareDictionaryResponseHandler(private val responseReceived: (ShareResponse?) -> Unit) : Function1<Response<ShareResponse>, Unit> {
    override fun invoke(it: Response<ShareResponse>) {
        val shareResponse: ShareResponse? = it.body()
        if (shareResponse == null) {
            responseReceived(null)
        } else {
            responseReceived(shareResponse)
        }
    }
}
