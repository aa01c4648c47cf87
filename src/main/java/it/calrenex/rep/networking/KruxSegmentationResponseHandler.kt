/*
 * Forwards the segmentation body to the optional callback, and does nothing when no callback was
 * given. The body is null for a non-successful response.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.tracking.krux.model.KruxResponse
import retrofit2.Response

internal class KruxSegmentationResponseHandler(private val callback: ((KruxResponse?) -> Unit)?) : Function1<Response<KruxResponse>, Unit> {
    override fun invoke(response: Response<KruxResponse>) {
        var c: ((KruxResponse?) -> Unit)? = callback
        if (c != null) {
            c(response.body())
        }
    }
}
