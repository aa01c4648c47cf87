/*
 * Reports any failed entitlements request to the callback as null, discarding the throwable.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.swg.SwgEntitlementsResponse

class GoogleSwgEntitlementsFailureHandler(val callback: (SwgEntitlementsResponse?) -> Unit): (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        callback(null)
    }

}
