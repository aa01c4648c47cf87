/*
 * Builds a Retrofit client for remote configuration and update checks. It uses Retrofit's default
 * OkHttp client, with no auth, logging or cache, and a base URL read from
 * RemoteConfig.getRemoteConfigUrl.
 */
package it.calrenex.rep.networking.retrofitService

import android.content.Context

import it.calrenex.rep.model.remoteConfig.RemoteConfig
import it.calrenex.rep.model.versioning.UpdatesResponse

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Url

interface ConfigServices {
    /**
     * The leading slash resolves the path from the host root and drops any path in the base URL.
     * encoded = true keeps "/" inside path unescaped, so "a/b.json" is sent as it is.
     */
    @GET("/{path}")
    fun getRemoteConfig(@Path(value = "path", encoded = true) path: String): Call<RemoteConfig>

    @GET
    fun getUpdates(@Url url: String): Call<UpdatesResponse>

    companion object {
        fun create(context: Context): ConfigServices {
            val remoteConfig = RemoteConfig.getRemoteConfigUrl(context)
            val retrofit = Retrofit.Builder()
                    .addConverterFactory(
                            GsonConverterFactory.create()
                    )
                    .baseUrl(remoteConfig.baseUrl)
                    .build()

            return retrofit.create(ConfigServices::class.java)
        }
    }

}
