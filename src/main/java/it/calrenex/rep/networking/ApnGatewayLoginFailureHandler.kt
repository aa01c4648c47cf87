/*
 * Reports any failed login call to the callback as a null profile, discarding the throwable.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.apnProfile.UserProfile

class ApnGatewayLoginFailureHandler(val responseReceived: (UserProfile?) -> Unit): (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        responseReceived(null)
    }

}
