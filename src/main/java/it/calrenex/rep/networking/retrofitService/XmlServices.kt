/*
 * Builds a Retrofit client for XML feeds, which SimpleXML parses into model classes, with each
 * call taking its full URL. The application interceptors run in the order they are added: logging,
 * AuthInterceptor, CacheInterceptor, then XmlEncodeInterceptor, all before a 40 MiB disk cache in
 * cacheDir/xmlCache. FastSearchCacheNetworkInterceptor sits between that cache and the network.
 * The encoding given to create is fixed into XmlEncodeInterceptor, so feeds that need a different
 * encoding need their own instance.
 */
package it.calrenex.rep.networking.retrofitService

import android.content.Context

import it.calrenex.rep.config.LOG
import it.calrenex.rep.model.meteo.ComuniResponse
import it.calrenex.rep.model.meteo.DailyForecastResponse
import it.calrenex.rep.model.meteo.PrevisionResponse
import it.calrenex.rep.model.meteo.ProvicieResponse
import it.calrenex.rep.model.newsfeed.fastsearch.Categories
import it.calrenex.rep.model.newsfeed.fastsearch.Response
import it.calrenex.rep.model.rss.Rss
import it.calrenex.rep.model.sport.DettaglioPartitaResponse
import it.calrenex.rep.model.sport.DirettaResponse
import it.calrenex.rep.model.sport.RisultatoResponse
import it.calrenex.rep.networking.interceptor.AuthInterceptor
import it.calrenex.rep.networking.interceptor.CacheInterceptor
import it.calrenex.rep.networking.interceptor.FastSearchCacheNetworkInterceptor
import it.calrenex.rep.networking.interceptor.XmlEncodeInterceptor

import java.io.File

import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import org.simpleframework.xml.core.Persister

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.simplexml.SimpleXmlConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface XmlServices {
    @GET
    fun getFastSearchFeed(@Url url: String): Call<Response>

    /**
     * Retrofit leaves out a null query value, so a null catId requests the URL with no cat_id
     * parameter.
     */
    @GET
    fun getRelatedFeed(@Url url: String, @Query("cat_id") catId: String?): Call<Response>

    @GET
    fun getFastSearchCategories(@Url url: String): Call<Categories>

    @GET
    fun getLiveCommentary(@Url url: String): Call<DirettaResponse>

    @GET
    fun getMatchDetail(@Url url: String): Call<DettaglioPartitaResponse>

    @GET
    fun getLiveMatches(@Url url: String): Call<RisultatoResponse>

    @GET
    fun getHoroscope(@Url url: String): Call<Rss>

    @GET
    fun getLocations(@Url url: String): Call<ComuniResponse>

    @GET
    fun getLocatiosArea(@Url url: String): Call<ProvicieResponse>

    @GET
    fun getMeteoForecasts(@Url url: String): Call<PrevisionResponse>

    @GET
    fun getMeteoForecastDetails(@Url url: String): Call<DailyForecastResponse>

    companion object {
        fun create(context: Context, encoding: String): XmlServices {
            val logging = HttpLoggingInterceptor()
            logging.level = if (LOG) {
                HttpLoggingInterceptor.Level.HEADERS
            } else
                HttpLoggingInterceptor.Level.NONE
            val cacheDirectory = File(context.cacheDir, "xmlCache")
            val cache = Cache(cacheDirectory, 40 * 1024 * 1024.toLong())
            // XmlEncodeInterceptor is the innermost application interceptor. On the way back it
            // handles each response, whether from the cache or the network, before
            // CacheInterceptor and logging see it.
            val client = OkHttpClient.Builder()
                    .addNetworkInterceptor(FastSearchCacheNetworkInterceptor())
                    .addInterceptor(logging)
                    .addInterceptor(AuthInterceptor(context))
                    .addInterceptor(CacheInterceptor())
                    .addInterceptor(XmlEncodeInterceptor(encoding))
                    .cache(cache)
                    .build()

            val retrofit = Retrofit.Builder()
                    .addConverterFactory(
                            SimpleXmlConverterFactory.create(Persister())
                    )
                    .client(client)
                    .baseUrl("https://ws.newsapp.example")
                    .build()

            return retrofit.create(XmlServices::class.java)
        }
    }

}
