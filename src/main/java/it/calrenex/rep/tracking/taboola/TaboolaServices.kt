/*
 * Retrofit interface for Taboola recommendations: fetching them, reporting that they became
 * visible, and following a click URL. create builds it on an OkHttp client that logs headers when
 * LOG is on and runs AuthInterceptor. The base URL comes from the cached remote config.
 */
package it.calrenex.rep.tracking.taboola

import android.content.Context
import it.calrenex.rep.config.LOG
import it.calrenex.rep.networking.interceptor.AuthInterceptor
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.tracking.taboola.model.TaboolaResponse
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface TaboolaServices {

    /**
     * The path is resolved against taboolaBaseUrl, and each parameter becomes a dotted query key
     * such as "rec.count".
     */
    @GET("recommendations.get")
    fun getRecommendationsForSourceType(
        @Query("app.apikey") apiKey: String,
        @Query("app.type") appType: String,
        @Query("rec.count") count: Int,
        @Query("rec.thumbnail.width") height: Long,
        @Query("rec.thumbnail.height") width: Long,
        @Query("rec.type") recType: String,
        @Query("rec.visible") visible: Boolean,
        @Query("source.id") sourceId: String,
        @Query("source.placement") sourcePlacement: String,
        @Query("source.type") sourceType: String,
        @Query("source.url") sourceUrl: String,
        @Query("user.session") session: String
    ): Call<TaboolaResponse?>?

    @GET("recommendations.notify-visible")
    fun notifyVisible(
        @Query("app.apikey") apiKey: String,
        @Query("app.type") appType: String,
        @Query("response.id") responseId: String,
        @Query("response.session") responseSession: String
    ): Call<TaboolaResponse?>?

    @GET
    fun notifyClick(@Url clickUrl: String?): Call<Response<Any?>?>?

    companion object {
        fun create(context: Context): TaboolaServices {

            val logging = HttpLoggingInterceptor()
            logging.level = if (LOG) {
                HttpLoggingInterceptor.Level.HEADERS
            } else {
                HttpLoggingInterceptor.Level.NONE
            }

            // Interceptors run in the order added, so the logger records each request before
            // AuthInterceptor handles it.
            val okHttpClient: OkHttpClient = OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(AuthInterceptor(context))
                .build()

            // The base URL is read only once here, so a client built before a remote config change
            // keeps the old address. Retrofit also rejects a base URL that does not end in a
            // slash.
            val retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .baseUrl(PreferencesManager.getRemoteConfig(context).config.taboolaBaseUrl)
                .build()
            return retrofit.create(TaboolaServices::class.java)
        }
    }
}
