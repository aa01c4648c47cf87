package it.calrenex.rep.networking

import fr.arnaudguyon.xmltojsonlib.XmlToJson
import retrofit2.Response

/**
 * Unlike the other handlers, this takes no callback and is a stateless singleton.
 */
internal object RawFeedParser : Function1<Response<String>, Unit> {
    override fun invoke(response: Response<String>) {
        val body: String? = response.body()
        // The converted JSON is discarded; a missing body is converted as "null".
        XmlToJson.Builder(body.toString()).build().toJson()
    }
}
