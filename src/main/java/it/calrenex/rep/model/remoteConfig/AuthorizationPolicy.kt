/*
 * Authorization policies from config; JSON "rep-only" becomes repOnly.
 */
package it.calrenex.rep.model.remoteConfig

import com.google.gson.annotations.SerializedName

enum class AuthorizationPolicy {
    all, none, @SerializedName("rep-only") repOnly,
}
