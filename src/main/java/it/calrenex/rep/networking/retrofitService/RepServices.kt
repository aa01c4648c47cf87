/*
 * Builds a Retrofit client for JSON content endpoints, where each call takes its full URL as an
 * argument, so the base URL is used only for relative URLs. Requests go through logging,
 * AuthInterceptor and CacheInterceptor, then a 40 MiB (41,943,040-byte) disk cache in
 * cacheDir/repCache. FastSearchCacheNetworkInterceptor runs only on the way to the network. Gson
 * parses the replies, because the scalars converter claims only String, primitive and boxed types,
 * and none of the response types here.
 */
package it.calrenex.rep.networking.retrofitService

import android.content.Context

import it.calrenex.rep.config.LOG
import it.calrenex.rep.model.apnProfile.RepContentAvailableResponse
import it.calrenex.rep.model.issue.IssuesResponse
import it.calrenex.rep.model.newsfeed.CWNewsFeed
import it.calrenex.rep.model.newsfeed.Content
import it.calrenex.rep.model.newsfeed.NewsFeedResponse
import it.calrenex.rep.model.newsfeed.Rating
import it.calrenex.rep.model.newsfeed.TopicsResponse
import it.calrenex.rep.model.newsfeed.share.ShareResponse
import it.calrenex.rep.networking.interceptor.AuthInterceptor
import it.calrenex.rep.networking.interceptor.CacheInterceptor
import it.calrenex.rep.networking.interceptor.FastSearchCacheNetworkInterceptor

import java.io.File

import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

interface RepServices {

    @GET
    fun getCoverJson(@Url url: String): Call<NewsFeedResponse>

    @GET
    fun getArticleContent(@Url url: String): Call<List<Content>>
    
    @GET
    fun getIssuesList(@Url url: String): Call<IssuesResponse>

    @GET
    fun getTopicsList(@Url url: String): Call<TopicsResponse>

    @GET
    fun getArticleRatings(@Url url: String): Call<Rating>

    @GET
    fun getSharesDictionary(@Url url: String): Call<ShareResponse>

    /**
     * Sends a multipart form with a "url" part and a "voto" part. Retrofit drops a part whose
     * value is null, so a null articleUrl sends a form that carries only the vote.
     */
    @Multipart
    @POST
    fun setArticleRatings(@Url serviceUrl: String, @Part("url") articleUrl: String?, @Part("voto") voto: String): Call<Rating>

    @GET
    fun checkContentIsAvailable(@Url url: String): Call<RepContentAvailableResponse>

    @GET
    fun getPersonalContents(@Url url: String): Call<CWNewsFeed>

    /**
     * Retrofit appends sectionId to the given URL and keeps any query the URL already has.
     */
    @GET
    fun getPersonalContentsForSection(@Url url: String, @Query("sectionId") section: String): Call<CWNewsFeed.Section>

    companion object {
        fun create(context: Context): RepServices {
            val logging = HttpLoggingInterceptor()
            logging.level = if (LOG) {
                HttpLoggingInterceptor.Level.HEADERS
            } else
                HttpLoggingInterceptor.Level.NONE
            val cacheDirectory = File(context.cacheDir, "repCache")
            // The cache is the same size as xmlCache but lives in its own directory with its own
            // Cache object, so the two never evict each other's entries.
            val cache = Cache(cacheDirectory, 40 * 1024 * 1024.toLong())
            val client = OkHttpClient.Builder()
                    .addNetworkInterceptor(FastSearchCacheNetworkInterceptor())
                    .addInterceptor(logging)
                    .addInterceptor(AuthInterceptor(context))
                    .addInterceptor(CacheInterceptor())
                    .cache(cache)
                    .build()

            // Scalars first, so the rating's String parts go as plain text and not as JSON strings.
            val retrofit = Retrofit.Builder()
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(
                            GsonConverterFactory.create()
                    )
                    .client(client)
                    .baseUrl("https://ws.newsapp.example")
                    .build()

            return retrofit.create(RepServices::class.java)
        }
    }

}
