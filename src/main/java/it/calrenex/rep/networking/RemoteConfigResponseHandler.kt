/*
 * Hands the remote config body to the callback, which gets null when the response is
 * non-successful.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.remoteConfig.RemoteConfig
import retrofit2.Response

internal class RemoteConfigResponseHandler(private val responseReceived: (RemoteConfig?) -> Unit) : Function1<Response<RemoteConfig>, Unit> {
    override fun invoke(response: Response<RemoteConfig>) {
        responseReceived(response.body())
    }
}
