/*
 * Holds Parse server settings read from JSON and builds the Parse SDK configuration from them.
 */
package it.calrenex.rep.model.remoteConfig

import android.content.Context

import com.google.gson.annotations.SerializedName
import com.parse.Parse

import it.calrenex.rep.RepApplication

import java.io.Serializable

data class ParseConfiguration(
    @SerializedName("ApplicationId")
    val applicationId: String,
    @SerializedName("ClientKey")
    val clientKey: String,
    @SerializedName("Server")
    val server: String
) : Serializable {

    /**
     * Each read builds a new Configuration on the application instance with the local datastore
     * enabled.
     */
    val parseConfig: Parse.Configuration
        get() {
            return Parse.Configuration.Builder(RepApplication.instance)
                .applicationId(applicationId)
                .clientKey(clientKey)
                .server(server)
                .enableLocalDataStore()
                .build()
        }
}
