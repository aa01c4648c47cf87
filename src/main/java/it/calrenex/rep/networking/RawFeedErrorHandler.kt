/*
 * Sends null to the raw feed callback on any request failure.
 */
package it.calrenex.rep.networking

import org.json.JSONObject

internal class RawFeedErrorHandler(private val responseReceived: (JSONObject?) -> Unit) : Function1<Throwable, Unit> {
    override fun invoke(t: Throwable) {
        responseReceived(null)
    }
}
