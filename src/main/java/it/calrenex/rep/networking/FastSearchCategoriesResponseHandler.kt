/*
 * Forwards the Categories body unchecked; null reaches the callback when the reply had no body, as
 * on errors.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.newsfeed.fastsearch.Categories
import retrofit2.Response

class FastSearchCategoriesResponseHandler(val responseReceived: (Categories?) -> Unit):
    (Response<Categories>) -> Unit {

    override fun invoke(response: Response<Categories>) {
        responseReceived(response.body())
    }

}
