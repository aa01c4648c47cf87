package it.calrenex.rep.networking

import it.calrenex.rep.model.meteo.ComuniResponse

/**
 * network response failure: the callback receives null.
 */
class AvailableLocationsFailureHandler(val responseReceived: (ComuniResponse?) -> Unit):
    (Throwable) -> Unit {

    /**
     * Throwable is dropped; this null matches the one for a non-2xx response.
     */
    override fun invoke(throwable: Throwable) {
        responseReceived(null)
    }

}
