/*
 * Builds a Retrofit client that returns the body of any fetched URL as a plain String through the
 * scalars converter. It keeps a 10 MiB (10,485,760-byte) disk cache under cacheDir/rawCache. The
 * application interceptors run in the order they are added: logging, then AuthInterceptor, then
 * CacheInterceptor, all before the cache lookup.
 */
package it.calrenex.rep.networking.retrofitService

import android.content.Context

import it.calrenex.rep.config.LOG
import it.calrenex.rep.networking.interceptor.AuthInterceptor
import it.calrenex.rep.networking.interceptor.CacheInterceptor
import it.calrenex.rep.networking.interceptor.FastSearchCacheNetworkInterceptor

import java.io.File

import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.GET
import retrofit2.http.Url

interface RawServices {
    @GET
    fun getRawFeed(@Url url: String): Call<String>

    companion object {
        fun create(context: Context): RawServices {
            val logging = HttpLoggingInterceptor()
            logging.level = if (LOG) {
                HttpLoggingInterceptor.Level.HEADERS
            } else
                HttpLoggingInterceptor.Level.NONE
            val cacheDirectory = File(context.cacheDir, "rawCache")
            val cache = Cache(cacheDirectory, 10 * 1024 * 1024.toLong())
            // FastSearchCacheNetworkInterceptor is a network interceptor. It runs only for
            // requests that miss the cache and reach the server, and it sees those responses
            // before they are written to the cache.
            val client = OkHttpClient.Builder()
                    .addNetworkInterceptor(FastSearchCacheNetworkInterceptor())
                    .addInterceptor(logging)
                    .addInterceptor(AuthInterceptor(context))
                    .addInterceptor(CacheInterceptor())
                    .cache(cache)
                    .build()

            val retrofit = Retrofit.Builder()
                    .addConverterFactory(
                            ScalarsConverterFactory.create()
                    )
                    .client(client)
                    .baseUrl("https://ws.newsapp.example")
                    .build()

            return retrofit.create(RawServices::class.java)
        }
    }

}
