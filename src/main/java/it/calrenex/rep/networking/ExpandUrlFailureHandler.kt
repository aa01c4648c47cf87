package it.calrenex.rep.networking

/**
 * Any call failure reaches the caller as null rather than a URL.
 */
class ExpandUrlFailureHandler(val responseReceived: (String?) -> Unit):
    (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        responseReceived(null)
    }

}
