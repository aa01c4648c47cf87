package it.calrenex.rep.networking

import it.calrenex.rep.model.meteo.ProvicieResponse

/**
 * network response failure: the callback receives null.
 */
class AvailableAreaFailureHandler(val responseReceived: (ProvicieResponse?) -> Unit):
    (Throwable) -> Unit {

    /**
     * Throwable is dropped; callers cannot tell it from a non-2xx response.
     */
    override fun invoke(throwable: Throwable) {
        responseReceived(null)
    }

}
