package it.calrenex.rep.networking

import com.google.gson.Gson
import fr.arnaudguyon.xmltojsonlib.XmlToJson
import it.calrenex.rep.model.newsfeed.NewsFeed
import it.calrenex.rep.model.newsfeed.NewsFeedResponse
import retrofit2.Response

/**
 * Like CoverJsonResponseHandler, this forwards only the feed, here read from the XML converted
 * to JSON.
 */
internal class RawFeedParser(private val responseReceived: (NewsFeed?) -> Unit) : Function1<Response<String>, Unit> {
    override fun invoke(response: Response<String>) {
        val body: String? = response.body()
        // A missing body is converted as "null"; no JSON or no feed object gives null.
        val json = XmlToJson.Builder(body.toString()).build().toJson()
        responseReceived(json?.let { Gson().fromJson(it.toString(), NewsFeedResponse::class.java)?.feed })
    }
}
