/*
 * Gson-mapped, Serializable user account state whose display flags come from two facts: isLogged,
 * true when the nested profile has a non-empty profile id, and isPremium, true only when
 * authorization is true. showProfile needs either, showLogin needs neither, and showSettings needs
 * both. Because these are getters, they change as soon as profile or authorization is reassigned.
 */
package it.calrenex.rep.model.apnProfile

import android.text.TextUtils

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class UserProfile : Serializable {

    val showProfile: Boolean
        get() = isPremium || isLogged

    val showLogin: Boolean
        get() = !isLogged && !isPremium

    val isLogged: Boolean
        get() = profile?.profileId != null && !TextUtils.isEmpty(profile?.profileId)
    /**
     * View settings row profile
     *
     * @return true if the user is both premium and logged
     */
    val showSettings: Boolean
        get() = isPremium && isLogged

    @SerializedName("product_id")
    var productId: String? = null

    var profile: Profile? = null

    /**
     * The top-level profile_id key fills promoId, while the same key inside the profile object
     * fills Profile.profileId.
     */
    @SerializedName("profile_id")
    var promoId: String? = null
    @SerializedName("service_type")
    var serviceType: String? = null
    var status: String? = null
    var authorization: Boolean? = false

    /**
     * View premium in information profile
     *
     * @return true if the user is premium
     */
    val isPremium: Boolean
        get() = authorization?.let { it } ?: false

    inner class Profile : Serializable {
        @SerializedName("givenname")
        var name: String? = null

        @SerializedName("sn")
        var surname: String? = null

        @SerializedName("hash_id")
        var hashId: String? = null

        @SerializedName("user_type")
        var userType: String? = null

        @SerializedName("profile_id")
        var profileId: String? = null


        /**
         * Null unless both parts are present, e.g. name A and surname B give "A B".
         */
        val fullName: String?
            get() = if (name != null && surname != null) "$name $surname" else null

    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
