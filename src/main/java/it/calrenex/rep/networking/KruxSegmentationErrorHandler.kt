/*
 * Reports a failed segmentation call as null, but only when a callback was supplied; with a null
 * callback the error is dropped.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.tracking.krux.model.KruxResponse

internal class KruxSegmentationErrorHandler(private val callback: ((KruxResponse?) -> Unit)?) : Function1<Throwable, Unit> {
    override fun invoke(t: Throwable) {
        var c: ((KruxResponse?) -> Unit)? = callback
        if (c != null) {
            c(null)
        }
    }
}
