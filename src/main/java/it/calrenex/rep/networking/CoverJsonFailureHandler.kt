/*
 * Reports a failed cover feed call to the callback as null.
 */
package it.calrenex.rep.networking

class CoverJsonFailureHandler(val responseReceived: (Any?) -> Unit): (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        responseReceived(null)
    }

}
