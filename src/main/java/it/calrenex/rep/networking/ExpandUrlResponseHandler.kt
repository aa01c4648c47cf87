/*
 * Returns the URL the request finally reached after redirects, read from the raw response; only a
 * 404 yields null.
 */
package it.calrenex.rep.networking

import okhttp3.ResponseBody
import retrofit2.Response

class ExpandUrlResponseHandler(val responseReceived: (String?) -> Unit):
    (Response<ResponseBody>) -> Unit {

    override fun invoke(response: Response<ResponseBody>) {
        when (response.code()) {
            404 -> responseReceived(null)
            else -> responseReceived(response.raw().request().url().uri().toString())
        }
    }

}
