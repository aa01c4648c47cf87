/*
 * Retrofit interface for the Krux segmentation call, with a factory that builds it using a Gson
 * converter.
 */
package it.calrenex.rep.tracking.krux

import it.calrenex.rep.tracking.krux.model.KruxResponse
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface KruxServices {

    @GET
    fun getKruxUrl(@Url baseUrl: String, @Query("url") url: String): Call<KruxResponse?>?

    companion object {
        fun create(): KruxServices {
            val retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl("https://subscribewithgoogle.googleapis.com/v1/")
                .build()
            return retrofit.create(KruxServices::class.java)
        }
    }
}
