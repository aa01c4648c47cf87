/*
 * Gson model of a response holding a showContent flag; the nested Profile maps user fields such as
 * given name, hash id and profile id from snake_case keys.
 */
package it.calrenex.rep.model.apnProfile

import com.google.gson.annotations.SerializedName

data class RepContentAvailableResponse(
  @SerializedName("showContent")
  val showContent: Boolean
){
    data class Profile(
        @SerializedName("givenname")
        val givenname: String?,
        @SerializedName("hash_id")
        val hashId: String?,
        @SerializedName("profile_id")
        val profileId: String?,
        @SerializedName("sn")
        val sn: String?,
        @SerializedName("user_type")
        val userType: String?
    )
}
