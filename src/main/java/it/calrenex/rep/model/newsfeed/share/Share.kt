/*
 * Share count data for one URL, mapped from JSON keys by Gson, with every field nullable in case a
 * key is absent.
 */
package it.calrenex.rep.model.newsfeed.share

import com.google.gson.annotations.SerializedName

data class Share(
    @SerializedName("total_count") val totalCount: Int?,
    @SerializedName("normalized_url") val normalizedUrl: String?,
    @SerializedName("__relative_timestamp") val relativeTimestamp: Int?,
    @SerializedName("__relative_total_count") val relativeTotalCount: Int?,
    @SerializedName("relative_count") val relativeCount: Int?
)
