package it.calrenex.rep.networking

import it.calrenex.rep.model.newsfeed.Content

/**
 * network response failure: the callback receives null.
 */
class ArticleContentFailureHandler(val responseReceived: (Content?) -> Unit):
    (Throwable) -> Unit {

    /**
     * Throwable is dropped; this null looks the same as an empty list.
     */
    override fun invoke(throwable: Throwable) {
        responseReceived(null)
    }

}
