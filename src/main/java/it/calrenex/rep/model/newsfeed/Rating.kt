/*
 * Vote figures for one content URL, with Gson mapping the MediaVoti, SommaVoti and TotVoti keys
 * onto fields.
 */
package it.calrenex.rep.model.newsfeed

import com.google.gson.annotations.SerializedName

data class Rating
    (
    @SerializedName("contentUrl")
    val contentUrl: String,
    @SerializedName("MediaVoti")
    val mediaVoti: Int,
    @SerializedName("SommaVoti")
    val sommaVoti: Int,
    @SerializedName("TotVoti")
    val totVoti: Int
)
