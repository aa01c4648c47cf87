/*
 * Forwards the section body. Both branches pass what body() returned, so a non-successful response
 * reaches the callback as null, just as a network error does.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.model.newsfeed.CWNewsFeed.Section
import retrofit2.Response

internal class PersonalContentsForSectionResponseHandler(private val responseReceived: (Section?) -> Unit) : Function1<Response<Section>, Unit> {
    override fun invoke(response: Response<Section>) {
        val section: Section? = response.body()
        if (section == null) {
            responseReceived(null)
        } else {
            responseReceived(section)
        }
    }
}
