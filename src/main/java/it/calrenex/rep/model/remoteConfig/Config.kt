/*
 * Holds the app's remote configuration as it arrives as JSON and is mapped by Gson through the
 * SerializedName keys, with small nested value classes for the grouped sections. Besides plain
 * fields, it picks the URL credential that matches a request, decrypts encrypted values with AES
 * using the shared companion secret, and builds HTTP Basic authorization headers.
 * Credential.getPassword turns the whole Config back into a JSON map, so an encrypted value can be
 * found either by the config key it names or by using that key itself as the ciphertext.
 */
package it.calrenex.rep.model.remoteConfig

import android.util.Base64

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

import it.calrenex.rep.adv.AdvertisingUnits
import it.calrenex.rep.adv.model.BannerPositions
import it.calrenex.rep.utils.AES

import java.io.Serializable

import org.json.JSONArray

/**
 * Every type here implements Serializable so a Config can be moved whole through Java
 * serialization. The JSON key names in SerializedName are what Gson matches, so renaming a Kotlin
 * property is fine but changing an annotation string changes which JSON entry fills it.
 */
data class Config(
  @SerializedName("FastSearchPassword")
  val fastSearchPassword: String?,
  @SerializedName("FastSearchUrl")
  val fastSearchUrl: String?,
  @SerializedName("AudioVideoSearchPassword")
  val audioVideoSearchPassword: String?,
  @SerializedName("SearchURL")
  val searchUrl: String?,
  @SerializedName("AdvertisingUnits")
  val advertisingUnits: AdvertisingUnits,
  @SerializedName("AuthorizationURL")
  val authorizationUrl: String?,
  @SerializedName("BlockStyleParameters")
  val blockStyleParameters: HashMap<String, Style>?,
  @SerializedName("BannerInsertionPoints")
  val advBannerPositions: BannerPositions?,
  @SerializedName("ArticleBodyTagsToPreserve")
  val articleBodyTagsToPreserve: Array<String>?,
  @SerializedName("ArticleTextSizes")
  val articleTextSizes: Array<Double>?,
  @SerializedName("BorderedBannerCellParams")
  val borderedBannerCellParams: BorderedBannerCellParams,
  @SerializedName("CommentStatisticsURL")
  val commentStatisticsUrl: String?,
  @SerializedName("EditorialCategories")
  val editorialCategories: Array<String>?,
  @SerializedName("FeedbackEmail")
  val feedbackEmail: String?,
  @SerializedName("FacebookLoginAppId")
  val facebookLoginAppId: String?,
  @SerializedName("GoogleSignInClientId")
  val googleSignInClient: String?,
  @SerializedName("IgnorableCategories")
  val ignorableCategories: Array<String>?,
  @SerializedName("IgnorableDesktopZones")
  val ignorableDesktopZones: Array<String>?,
  @SerializedName("LongReadCategories")
  val longReadCategories: Array<String>?,
  @SerializedName("NielsenAppInfo")
  val nielsenAppInfo: HashMap<String, String>?,
  @SerializedName("PublicationDateFormat")
  val pubblicationDateFormat: String?,
  @SerializedName("ShareStatisticsURL")
  val shareStatisticsUrl: String?,
  @SerializedName("PushServerURL")
  val apnGatewayBaseUrl: String,
  @SerializedName("CitiesServiceURL")
  val availableLocationsUrl: String,
  @SerializedName("RegionServiceURL")
  val availableAreaUrl: String,
  @SerializedName("URLRewriteRules")
  val urlRewriteRules: HashMap<String, Array<RewriteRule>>,
  @SerializedName("ParseConfiguration")
  val parseConfiguration: ParseConfiguration,
  val product: JSONArray,
  @SerializedName("Services")
  val services: Array<Service>?,
  @SerializedName("RelatedVideosURL")
  val relatedVideosUrl: String?,
  @SerializedName("TaboolaAPIKey")
  val taboolaApiKey: String?,
  @SerializedName("TaboolaBaseURL")
  val taboolaBaseUrl: String?,
  @SerializedName("URLCredentials")
  val credentials: Array<Credential>?,
  @SerializedName("RitParseArticles")
  val ritParseArticlesKey: String?,
  @SerializedName("RepTvParseArticles")
  val repTvParseArticlesKey: String?,
  @SerializedName("RepParseArticles")
  val repParseArticlesKey: String?,
  @SerializedName("RepRatingURL")
  val repRatingUrl: String?,
  @SerializedName("WebtrekkAppName")
  val webtrekkAppName: String?,
  @SerializedName("WebtrekkId")
  val webtrekkId: String?,
  @SerializedName("WebtrekkSendDelay")
  var webtrekkSendDelay: Int = 1,
  @SerializedName("WebtrekkSamplingRate")
  var webtrekkSamplingRate: Int = 0,
  @SerializedName("WebtrekkURL")
  val webtrekkUrl: String?,
  @SerializedName("PhotoCreditsWhiteList")
  val photoCreditsWhiteList: List<String>?,
  @SerializedName("ReadTimeWordsPerMinute")
  private val readTimeWordsPerMinute: Int? = 0,
  @SerializedName("SWGParameters")
  val swgParameters: SwgParameters?,
  @SerializedName("KruxConfig")
  val kruxConfig: KruxConfig?,
  @SerializedName("AuthorizationPolicy")
  val authorizationPolicy: AuthorizationPolicy? = null,
  @SerializedName("IubendaCMPConfiguration")
  val iubendaCMPConfiguration: IubendaCMPConfiguration? = null,
  @SerializedName("SalesforceMarketingCloudParams")
  val salesforceMarketingCloudParams: SalesforceMarketingCloudParams
) : Serializable {

  // A missing value falls back to 300 words per minute, but an explicit 0, which is also the
  // constructor default when the argument is left out, stays 0.
  val readTimeUnit: Int
    // Config.readTimeWordsPerMinute could be null
    get() = readTimeWordsPerMinute ?: 300

  companion object {
    /**
     * Only code inside Config can reassign this, and it is the key for every AES.decrypt call
     * here, so the Taboola key and all credential passwords depend on it.
     */
    var secret: String = "<CONFIG_AES_SECRET>"
        private set
  }

  fun getCredentialForUrl(url: String): Config.Credential? {
    credentials?.let {
      for (credential in it) {
        if (url.contains(credential.url)) return credential
      }
      // No matching entry, or an empty array, gives null here, the same as when the whole
      // credentials list is absent.
      return null
    }
    return null
  }

  // Returns the decrypted form of the encrypted taboolaApiKey field, using the shared companion
  // secret.
  fun getTaboolaApiKeyDecrypt(): String? {
    return AES.decrypt(this.taboolaApiKey, Config.secret)
  }

  // Consent banner settings, kept as parsed, with jsonContent left as a loose map of whatever JSON
  // it holds.
  data class IubendaCMPConfiguration(
    @SerializedName("acceptIfDismissed")
    val acceptIfDismissed: Boolean,
    @SerializedName("cookiePolicyId")
    val cookiePolicyId: String,
    @SerializedName("cssURL")
    val cssURL: String,
    @SerializedName("forceConsent")
    val forceConsent: Boolean,
    @SerializedName("gdprEnabled")
    val gdprEnabled: Boolean,
    @SerializedName("googleAds")
    val googleAds: Boolean,
    @SerializedName("jsonContent")
    val jsonContent: Map<String, Any>,
    @SerializedName("siteId")
    val siteId: String
  ) : Serializable

  data class SalesforceMarketingCloudParams(
      @SerializedName("AccessToken")
      val accessToken: String,
      @SerializedName("AnalyticsEnabled")
      val analyticsEnabled: Boolean,
      @SerializedName("ApplicationControlsBadging")
      val applicationControlsBadging: Boolean,
      @SerializedName("ApplicationId")
      val applicationId: String,
      @SerializedName("DelayRegistrationUntilContactKeyIsSet")
      val delayRegistrationUntilContactKeyIsSet: Boolean,
      @SerializedName("InboxEnabled")
      val inboxEnabled: Boolean,
      @SerializedName("LocationEnabled")
      val locationEnabled: Boolean,
      @SerializedName("MarketingCloudServerUrl")
      val marketingCloudServerUrl: String,
      @SerializedName("Mid")
      val mid: String,
      @SerializedName("PiAnalyticsEnabled")
      val piAnalyticsEnabled: Boolean,
      @SerializedName("UseLegacyPIIdentifier")
      val useLegacyPIIdentifier: Boolean
  ) : Serializable

  data class Style(
      @SerializedName("associatedServiceTag")
      val associatedServiceTag: Int?,
      @SerializedName("logoURL")
      val logoURL: String?
  ) : Serializable

  data class RewriteRule(
      @SerializedName("Replacement")
      val replacement: String,
      @SerializedName("SearchPattern")
      val searchPattern: String
  ) : Serializable

  // These properties have no SerializedName, so the JSON keys must match the Kotlin names exactly,
  // such as "passwordKey".
  data class Credential(
      val authenticationMethod: String,
      val passwordKey: String,
      val realm: String,
      val url: String,
      val user: String
  ) : Serializable {
    // passwordKey may name a config entry holding the encrypted password; otherwise it is the encrypted password itself
    @Suppress("UNCHECKED_CAST")
    fun getPassword(config: Config): String {
      // Round-trips the config through Gson so fields can be looked up by their JSON names, such
      // as "AudioVideoSearchPassword", rather than by Kotlin property names.
      val configHashMap = Gson().run {
        fromJson<Any>(toJson(config), object : TypeToken<HashMap<String, Any>>() {}.type)
      } as HashMap<String, Any>
      // Gson leaves null fields out of toJson by default, so a passwordKey naming a null field
      // falls through to the else branch and is decrypted as if it were ciphertext. A found entry
      // must be a string, or the cast throws.
      val key = if (configHashMap.containsKey(this.passwordKey)) configHashMap[this.passwordKey] as String else this.passwordKey
      return AES.decrypt(key, Config.secret)
    }

    fun getCredentialString(config: Config): String {
      // Builds the user:password pair that HTTP Basic authentication expects, decrypting the
      // password on every call.
      val authhash = "$user:${getPassword(config)}"
      // NO_WRAP keeps the Base64 text on one line, which a header value needs. For example, user
      // "u" and password "p" give "u:p", then "dTpw", then "Basic dTpw".
      return "Basic ${Base64.encodeToString(authhash.toByteArray(), Base64.NO_WRAP)}"
    }
  }

  // The JSON key is spelled "VerdicalSlop", and the annotation must keep that spelling to read the
  // value.
  data class BorderedBannerCellParams(
    @SerializedName("BackgroundColor")
    val backgroundColor: String?,
    @SerializedName("DividerColor")
    val dividerColor: String?,
    @SerializedName("VerdicalSlop")
    val verticalSlop: Int?
  ) : Serializable

  // Only publicationId is non-null, while products and the nested parameters may be absent.
  data class SwgParameters(
    @SerializedName("additionalParameters")
    val additionalParameters: AdditionalParameters?,
    @SerializedName("products")
    val products: List<String>?,
    @SerializedName("publicationId")
    val publicationId: String
  ) : Serializable {

    /**
     * These keys use snake_case, unlike most keys in this config, and must match the payload
     * exactly.
     */
    data class AdditionalParameters(
      @SerializedName("payment_type")
      val paymentType: String?,
      @SerializedName("source")
      val source: String?
    ) : Serializable
  }
}
