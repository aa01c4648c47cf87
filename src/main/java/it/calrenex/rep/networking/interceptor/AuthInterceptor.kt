/*
 * OkHttp interceptor that adds authentication data to each outgoing request. It reads the remote
 * config from PreferencesManager and adds an Authorization header when the config holds a
 * credential for the URL. If a user is logged in, it also fills $name placeholders in the URL
 * through replaceAuthParamsInUrl.
 */
package it.calrenex.rep.networking.interceptor

import android.content.Context
import com.google.gson.Gson
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.ConfigValues
import it.calrenex.rep.model.apnProfile.LoginParams
import it.calrenex.rep.model.apnProfile.UserProfile
import it.calrenex.rep.networking.retrofitService.ApnGatewayServices
import it.calrenex.rep.persistence.PreferencesManager
import java.io.IOException
import java.net.URLEncoder
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

open class AuthInterceptor(val context: Context) : Interceptor {
    companion object {
        /**
         * Matches the name after a $ up to the next & or the end of the URL, without the $. For
         * "?id=$userId&lang=it" it yields userId.
         */
        var REGEX_QUERY = "(?<=\\\$).[a-zA-z0-9_\\-]*(?=(\\&|\$))"
            private set
        fun replaceAuthParamsInUrl(context: Context, url: String, profile: UserProfile?): String {
            var url = url
            val regex = REGEX_QUERY.toRegex()
            val findedParams = regex.findAll(url)
            val gson = Gson()
            // Gson serialises each source to JSON so that its field names can serve as placeholder
            // keys. A null profile leaves that source out.
            val profileJSON = if (profile != null) JSONObject(gson.toJson(profile)) else null
            val configJSON = JSONObject(gson.toJson(ConfigValues()))
            val loginParamsJSON = JSONObject(
                gson.toJson(ApnGatewayServices.getLoginMapParams(context, LoginParams()))
            )
            // Login params are checked first, then the profile, then the config. Once one source
            // replaces $name, the later sources no longer find it, so the first source holding the
            // key wins.
            for (match in findedParams) {
                if (loginParamsJSON.has(match.value)) {
                    url = url.replace(
                        "$" + match.value,
                        URLEncoder.encode(loginParamsJSON.getString(match.value), "utf-8")
                    )
                }
                if (profileJSON != null && profileJSON.has(match.value)) {
                    url = url.replace(
                        "$" + match.value,
                        URLEncoder.encode(profileJSON.getString(match.value), "utf-8")
                    )
                }
                if (configJSON.has(match.value)) {
                    url = url.replace(
                        "$" + match.value,
                        URLEncoder.encode(configJSON.getString(match.value), "utf-8")
                    )
                }
            }
            // Placeholders that match no key stay in the URL unchanged.
            return url
        }
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain?): Response {
        var request: Request? = chain?.request()
        val remoteConfig = PreferencesManager.getRemoteConfig(context)
        if (chain != null) {
            val config = remoteConfig.config
            // The credential is looked up by the full URL of the original request.
            val credential = config.getCredentialForUrl(chain.request().url().toString())
            if (credential != null) {
                request = chain.request().newBuilder()
                    .addHeader(
                        "Authorization",
                        credential.getCredentialString(remoteConfig.config)
                    )
                    .build()
            }
            // Placeholders are filled only when a user is logged in and the URL contains $. The
            // Authorization header added above is kept, because the new request is built from
            // request.
            if (RepApplication.instance.loggedInUser != null && request!!.url()
                    .toString().contains("$")
            ) {
                request = request.newBuilder().url(
                    replaceAuthParamsInUrl(
                        context,
                        request.url().toString(),
                        RepApplication.instance.loggedInUser
                    )
                ).build()
            }
        }
        //------------ make the request ------------
        return chain!!.proceed(request)
    }
}
