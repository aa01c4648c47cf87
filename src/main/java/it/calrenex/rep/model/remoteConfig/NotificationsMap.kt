/*
 * Gson model of notification settings: a description, labelled sections, and topics, each with a
 * label, key and free flag. Every field and list element is nullable, so absent keys become null.
 */
package it.calrenex.rep.model.remoteConfig

import com.google.gson.annotations.SerializedName

data class NotificationsMap(
    @SerializedName("description")
    val description: String?,
    @SerializedName("sections")
    val sections: List<Section?>?
) {
    data class Section(
        @SerializedName("label")
        val label: String?,
        @SerializedName("topics")
        val topics: List<Topic?>?
    ) {
        data class Topic(
            @SerializedName("label")
            val label: String?,
            @SerializedName("key")
            val key: String?,
            @SerializedName("free")
            val free: Boolean?
        )
    }
}
