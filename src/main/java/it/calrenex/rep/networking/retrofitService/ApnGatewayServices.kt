/*
 * Builds a Retrofit client for the account gateway and prepares the device and app details sent to
 * it. create adds a logging interceptor and AuthInterceptor to OkHttp and takes the base URL from
 * the remote Config, so that Config must be loaded before create is called. getLoginMapParams
 * fills the shared fields: getSwgParams and getLoginParamsQuery each pass it a fresh object and
 * use the same instance it returns. getSwgParams sends it as a JSON body for
 * processSwgEntitlements, and getLoginParamsQuery flattens it into a query string. getUserAgent
 * supplies the header that both POST methods require.
 */
package it.calrenex.rep.networking.retrofitService

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Base64

import com.google.gson.Gson

import it.calrenex.rep.R
import it.calrenex.rep.config.LOG
import it.calrenex.rep.model.apnProfile.LoginParams
import it.calrenex.rep.model.apnProfile.SwgParams
import it.calrenex.rep.model.apnProfile.UserProfile
import it.calrenex.rep.model.remoteConfig.Config
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.networking.interceptor.AuthInterceptor
import it.calrenex.rep.persistence.PreferencesManager

import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import java.util.TimeZone

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface ApnGatewayServices {
    /**
     * Gson serializes loginParams to the JSON body and parses the reply into a UserProfile.
     */
    @POST("login")
    fun login(@Header("User-Agent") userAgent: String, @Body loginParams: LoginParams): Call<UserProfile>
    /**
     * The reply comes back as a raw ResponseBody, which Retrofit's built-in handling returns
     * without passing it through Gson.
     */
    @POST("googletransaction")
    fun processSwgEntitlements(@Header("User-Agent") userAgent: String, @Body requestParams: SwgParams): Call<ResponseBody>

    companion object {
        fun create(context: Context, config: Config): ApnGatewayServices {
            val logging = HttpLoggingInterceptor()
            // HEADERS logs the request and response lines with their headers but never the bodies;
            // NONE turns logging off.
            logging.level = if (LOG) {
                HttpLoggingInterceptor.Level.HEADERS
            } else
                HttpLoggingInterceptor.Level.NONE

            // Logging is added before AuthInterceptor, so it is the outer application interceptor
            // and logs each request before AuthInterceptor runs on it.
            val client = OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .addInterceptor(AuthInterceptor(context))
                    .build()

            val retrofit = Retrofit.Builder()
                    .addConverterFactory(
                            GsonConverterFactory.create()
                    )
                    .client(client)
                    .baseUrl(config.apnGatewayBaseUrl)
                    .build()

            return retrofit.create(ApnGatewayServices::class.java)
        }

        // With versionName "5.2.1" and release "13" this gives "Calrenex/5.2.1 (Android/13)". An
        // empty versionName gives "Calrenex/ (Android/13)". If the package lookup fails, the
        // result is "" and never null.
        fun getUserAgent(ctx: Context): String? {
            var  app_ver: String?
            var version_name = ""
            try {
                app_ver = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
                // isEmpty is true for null as well as for "", so the !! below cannot throw.
                if (!TextUtils.isEmpty(app_ver)) {
                    version_name = app_ver!!
                }
                app_ver = "Calrenex/$version_name (Android/" + Build.VERSION.RELEASE + ")"
            } catch (e: Exception) {
                app_ver = ""
            }
            return app_ver
        }

        // Sets the fields on the object passed in and returns that same instance. Any exception is
        // swallowed. The package lookup comes first, so if it fails no field is set. A later
        // failure leaves the earlier fields filled and the rest unchanged.
        fun getLoginMapParams(context: Context, params: LoginParams): LoginParams {
            try {
                val versionCode: Int = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
                val uuid = PreferencesManager.getUUID(context)
                params.app_id = context.getString(R.string.app_id)
                params.app_version = "" + versionCode
                params.lang = Locale.getDefault().language
                params.time_zone = TimeZone.getDefault().id
                params.dev_type = Build.MODEL
                params.idfa = PreferencesManager.getIDFA(context)
                params.os_version = Build.VERSION.RELEASE
                params.dev_id = uuid
                params.os_name = "Android"
                // The hash comes from the same single getUUID read that is sent as dev_id, so the
                // two always match.
                params.hash = getCalrenexHashCode(uuid)
                // Status 2 is reported as wifi, anything else as mobile
                params.connection_type = if (NetworkManager.getConnectivityStatus(context) == 2) "wifi" else "mobile"

            } catch (e: Exception) { }
            return params
        }

        fun getSwgParams(context: Context, subscriptionToken: String) : SwgParams{
            val swgParams = getLoginMapParams(context, SwgParams(subscriptionToken))
            // The cast holds because getLoginMapParams returns the very object it was given, which
            // here is a SwgParams.
            return swgParams as SwgParams
        }

        // By default Gson leaves null fields out of the JSON, so those params do not appear in the
        // query at all.
        fun getLoginParamsQuery(context: Context): String{
            val params = getLoginMapParams(context, LoginParams())
            val gson = Gson()
            val json = gson.toJson(params)
            val jsonObj = JSONObject(json)
            var data = ""

            // Join every login param as an url-encoded key=value pair
            val keys = jsonObj.keys()
            while(keys.hasNext()) {
                val key = keys.next()
                // The one-argument URLEncoder.encode uses the platform default charset and turns
                // spaces into "+". For example, lang "it" followed by time_zone "Europe/Rome"
                // gives "lang=it&time_zone=Europe%2FRome". getString also turns numbers into text.
                data += (if(TextUtils.isEmpty(data)) "" else "&")+key+"="+URLEncoder.encode(jsonObj.getString(key))
            }
            return data
        }

        // Hashes "<deviceId>:" plus a fixed suffix with MD5 and encodes the 16-byte digest as
        // Base64 without line breaks, which always gives 24 characters ending in "==". Returns
        // null if any step throws, so getLoginMapParams can store a null hash.
        fun getCalrenexHashCode(deviceId: String): String? {
            return try {
                // Create MD5 Hash
                val digest: MessageDigest = MessageDigest.getInstance("MD5")
                digest.reset()
                // Kotlin's toByteArray uses UTF-8 by default, and String(ByteArray) below decodes
                // with UTF-8 as well.
                digest.update("$deviceId:YOUR_HASH_SALT".toByteArray())
                val messageDigest: ByteArray = digest.digest()
                val b64Encoded: ByteArray = Base64.encode(messageDigest, Base64.NO_WRAP)
                String(b64Encoded)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

}
