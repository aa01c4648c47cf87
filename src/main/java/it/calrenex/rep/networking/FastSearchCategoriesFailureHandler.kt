/*
 * Reports any failed categories request to the callback as null categories, discarding the
 * throwable.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.newsfeed.fastsearch.Categories

class FastSearchCategoriesFailureHandler(val responseReceived: (Categories?) -> Unit):
    (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        responseReceived(null)
    }

}
