/*
 * Builds a Retrofit client that reads a publication's entitlements with an access token. It uses
 * the default OkHttp client, so no app interceptor adds headers or logging.
 */
package it.calrenex.rep.networking.retrofitService

import it.calrenex.rep.model.swg.SwgEntitlementsResponse

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface GoogleSwgServices {
    /**
     * encoded = true puts the token into the query unescaped, so it must already be URL-safe. The
     * base URL ends in "/", so this relative path is appended after "v1/".
     */
    @GET("publications/{pubblicationId}/entitlements")
    fun getSwgEntitlements(@Path("pubblicationId") pubblicationId: String, @Query(value = "access_token", encoded = true) accessToken: String ): Call<SwgEntitlementsResponse>

    companion object {
        fun create(): GoogleSwgServices {
            val retrofit = Retrofit.Builder()
                    .addConverterFactory(
                            GsonConverterFactory.create()
                    )
                    .baseUrl("https://subscribewithgoogle.googleapis.com/v1/")
                    .build()
            return retrofit.create(GoogleSwgServices::class.java)
        }
    }
}
