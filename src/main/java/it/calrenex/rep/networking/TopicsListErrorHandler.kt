/*
 * Error callback turning any throwable into a null result for responseReceived.
 */
package it.calrenex.rep.networking

class TopicsListErrorHandler(private val responseReceived: (Any?) -> Unit) :
    (Throwable) -> Unit {
    override fun invoke(t: Throwable) {
        responseReceived(null)
    }
}
