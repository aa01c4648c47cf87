package it.calrenex.rep.networking

import it.calrenex.rep.model.newsfeed.share.ShareResponse

/**
 * network response failure: the callback receives null.
 */
class CommentsDictionaryFailureHandler(val responseReceived: (ShareResponse?) -> Unit):
    (Throwable) -> Unit {

    /**
     * Throwable is dropped; null here looks the same as a non-2xx response.
     */
    override fun invoke(throwable: Throwable) {
        responseReceived(null)
    }

}
