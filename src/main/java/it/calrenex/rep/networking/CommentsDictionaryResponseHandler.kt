/*
 * Passes the ShareResponse body to the callback, or null when absent, so the caller sees failures
 * and empty replies alike.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.newsfeed.share.ShareResponse
import retrofit2.Response

class CommentsDictionaryResponseHandler(val responseReceived: (ShareResponse?) -> Unit):
    (Response<ShareResponse>) -> Unit {

    override fun invoke(response: Response<ShareResponse>) {
        if (response.body() == null) responseReceived(null)
        else responseReceived(response.body())

    }

}
