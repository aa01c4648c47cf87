/*
 * Turns any remote config request failure into null for the callback.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.remoteConfig.RemoteConfig

internal class RemoteConfigErrorHandler(private val responseReceived: (RemoteConfig?) -> Unit) : Function1<Throwable, Unit> {
    override fun invoke(t: Throwable) {
        responseReceived(null)
    }
}
