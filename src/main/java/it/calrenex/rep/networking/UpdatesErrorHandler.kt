/*
 * Failure callback that drops the throwable and reports null to responseReceived.
 */
package it.calrenex.rep.networking

class UpdatesErrorHandler(
    private val responseReceived: (Any?) -> Unit
) : (Throwable) -> Unit {
    override fun invoke(t: Throwable) {
        responseReceived(null)
    }
}
