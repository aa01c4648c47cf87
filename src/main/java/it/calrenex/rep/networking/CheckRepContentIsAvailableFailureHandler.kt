/*
 * Reports any failed availability check to the callback as null, dropping the throwable.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.apnProfile.RepContentAvailableResponse

class CheckRepContentIsAvailableFailureHandler(val callback: (RepContentAvailableResponse?) -> Unit): (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        callback(null)
    }

}
