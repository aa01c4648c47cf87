/*
 * Gson-mapped model of an issues listing: the "Issues" JSON array becomes a list of Issue records
 * holding publication and issue ids, names and the publish time as a raw string, all Serializable
 * so the whole response can be passed on.
 */
package it.calrenex.rep.model.issue

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class IssuesResponse(@SerializedName("Issues")
                          val issues: List<Issue>) : Serializable {

    data class Issue(@SerializedName("PublicationId")
                     val publicationId: String,
                     @SerializedName("IssueId")
                     val issueId: String,
                     @SerializedName("PublicationName")
                     val publicationName: String,
                     @SerializedName("IssueName")
                     val issueName: String,
                     @SerializedName("PublishedOn")
                     val publishedOn: String) : Serializable {

        companion object {
            /**
             * Pattern for reading publishedOn, which this class keeps unparsed.
             */
            val DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"
        }
    }
}
