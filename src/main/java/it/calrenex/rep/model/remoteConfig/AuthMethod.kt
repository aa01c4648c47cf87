/*
 * Maps the config value "HTTPBasic" to the "Basic" authorization scheme.
 */
package it.calrenex.rep.model.remoteConfig

import com.google.gson.annotations.SerializedName

enum class AuthMethod(val value: String) {
    @SerializedName("HTTPBasic") HTTPBasic("Basic"),
}
