/*
 * Error callback for a rating request that reports any failure by passing null to
 * responseReceived.
 */
package it.calrenex.rep.networking

class ArticleRatingErrorHandler(
    private val articleUrl: String, private val manager: NetworkManager,
    private val vote: Int, private val responseReceived: (Any?) -> Unit
) : (Throwable) -> Unit {
    override fun invoke(t: Throwable) {
        responseReceived(null)
    }
}
