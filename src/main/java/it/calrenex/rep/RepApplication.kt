/*
 * Runs the app-wide startup and session logic. On creation it sets up tracking, push, consent,
 * Parse and billing, then fetches the remote config. The remote config chain gets the advertising
 * id and starts the login chain: executeLogin, an optional silent Google sign-in,
 * checkActivePurchases, executeLoginToApnGateway, and finally a Parse login keyed on the profile
 * hashId or an anonymous Parse login keyed on the reversed IDFA. Shared state such as instance,
 * currentActivity, loggedInUser and the login and purchase listeners links these steps across
 * asynchronous callbacks. The same object also keeps video metering flags, foreground and
 * background transitions, and the persisted text scale.
 */
package it.calrenex.rep

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.util.Base64
import android.util.Log

import androidx.appcompat.app.AppCompatDelegate

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.iubenda.iab.IubendaCMP
import com.iubenda.iab.IubendaCMPConfig
import com.parse.LogInCallback
import com.parse.Parse
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParseUser
import com.parse.SignUpCallback
import com.salesforce.marketingcloud.InitializationStatus
import com.salesforce.marketingcloud.MCLogListener
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions

import com.krux.androidsdk.aggregator.KruxEventAggregator
import com.krux.androidsdk.aggregator.KruxSegments

import it.calrenex.rep.adv.GoogleAdIdTask
import it.calrenex.rep.model.apnProfile.UserProfile
import it.calrenex.rep.model.meteo.City
import it.calrenex.rep.model.meteo.LocationComponents
import it.calrenex.rep.model.purchase.PurchaseResponse
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.networking.interceptor.AuthInterceptor
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.player.PlayerManager
import it.calrenex.rep.service.audio.PlayerController
import it.calrenex.rep.social.GoogleLoginManager
import it.calrenex.rep.social.LoginSocialListener
import it.calrenex.rep.tracking.NielsenUtils
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.activity.BaseActivity
import it.calrenex.rep.ui.widget.GlideApp
import it.calrenex.rep.ui.widget.GlideRequests
import it.calrenex.rep.utils.AppRater
import it.calrenex.rep.utils.ContentResolverUtils
import it.calrenex.rep.utils.PushEnableReminder

import org.json.JSONObject

/**
 * Application subclass whose single instance is published through the companion so that other code
 * and its own property accessors can reach it.
 */
open class RepApplication : NielsenUtils.NielsenApplication() {

    companion object{
        /**
         * Assigned at the start of onCreate; as a lateinit, reading it before that throws instead
         * of returning null.
         */
        lateinit var instance: RepApplication
            private set
        lateinit var glideApp: GlideRequests
            private set
        const val SF_ISLOGGEDIN_TAG = "isLoggedIn"
        /**
         * Divisor applied to the launch count in executeLoginToApnGateway, so the delayed login
         * prompt can appear only on every sixth launch.
         */
        const val LOGGEDIN_CHECK_EVERY = 6
        const val FROM = "from_key"
    }


    //Nielsen Utils
    private lateinit var nielsenUtils: NielsenUtils
    /**
     * Set the first time a Parse login attempt finishes, so the push reminder is scheduled at most
     * once per process.
     */
    internal var notificationsEnabledChecked = false

    /**
     * Guards ratingCheck so AppRater.appLaunched runs only once per process.
     */
    private var ratingChecked = false

    private lateinit var billingClient: BillingClient

    var locationRequested = false
    /**
     * Loaded lazily from preferences on first read while the cached field is still null, then kept
     * in memory; every assignment, null included, is also written back to preferences.
     */
    var lastKnownLocation: LocationComponents? = null
        get() {
            if (field == null) {
                field = PreferencesManager.getLastKnownLocation(instance)
            }
            return field
        }
        set(value) {
            field = value
            PreferencesManager.saveLastKnownLocation(instance, value)
        }

    //Taboola and Krux Params
    var kruxSegments: String? = null
    /**
     * Set from the gateway response in executeLoginToApnGateway; its authorization flag decides
     * both the prompt and the value passed to loginListener.
     */
    var loggedInUser: UserProfile? = null

    /**
     * Reads return "init" whenever the stored token is null or empty, so callers never receive an
     * empty token.
     */
    var taboolaSessionToken: String? = null
        get() {
            if(TextUtils.isEmpty(field)) {
                return "init"
            } else {
                return field
            }
        }

    // Profiling params
    var lastActionEvent: WebTrekkUtils.ActionEvent?= null
        set(value) {
            if (value != null)
                WebTrekkUtils.trackGoToRegister(this, lastSelectedFace.tag, value)
            field = value
        }
    var lastSelectedFace: WebTrekkUtils.Section = WebTrekkUtils.Section.Rit
    /**
     * Passed with the media-start event in appStartMeteringVideo and reset to noRef after a non-ad
     * start, so each ref is attributed to one video only.
     */
    var lastMediaRef: String = WebTrekkUtils.MediaRef.noRef.tag

    //Login callback
    var loginListener: ((Boolean) -> Unit)? = null

    //Purchase Callback
    var purchaseListener: ((Purchase?) -> Unit)? = null

    /**
     * The order matters here: instance must be set before anything that reads it, including the
     * lastKnownLocation and textScale accessors and the companion users.
     */
    override fun onCreate() {
        super.onCreate()

        instance = this

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // Stored in the companion so image loading can use an application-scoped Glide request
        // manager without an activity.
        glideApp = GlideApp.with(this)

        //Init Profiling
        WebTrekkUtils.init(applicationContext, PreferencesManager.getRemoteConfig(applicationContext), true)

        createNotificationChannel()

        FirebaseApp.initializeApp(this)
        FirebaseCrashlytics.getInstance().
            setCrashlyticsCollectionEnabled(true)

        // Lets MemoryBoss detect when the UI is hidden and flip appIsInBackground.
        registerComponentCallbacks(mMemoryBoss)

        Parse.initialize(PreferencesManager.getRemoteConfig(this).config.parseConfiguration.parseConfig)
        Parse.setLogLevel(Log.ERROR)
        // Any Parse session left from an earlier run is cleared, so the login chain started below
        // rebuilds it from scratch.
        ParseUser.logOut()

        // Setup Salesforce Marketing Cloud
        PreferencesManager.getRemoteConfig(this).config?.salesforceMarketingCloudParams?.let {

            //Setup Log level
            MarketingCloudSdk.setLogLevel(MCLogListener.VERBOSE)
            MarketingCloudSdk.setLogListener(MCLogListener.AndroidLogListener())

            val builder = MarketingCloudConfig.builder().setApplicationId(it.applicationId).setAccessToken(it.accessToken)
                .setSenderId(getString(R.string.gcm_defaultSenderId)).setAnalyticsEnabled(it.analyticsEnabled)
                .setDelayRegistrationUntilContactKeyIsSet(it.delayRegistrationUntilContactKeyIsSet).setInboxEnabled(it.inboxEnabled)
                .setProximityEnabled(it.locationEnabled).setMarketingCloudServerUrl(it.marketingCloudServerUrl)
                .setMid(it.mid).setPiAnalyticsEnabled(it.piAnalyticsEnabled)
                .setUseLegacyPiIdentifier(it.useLegacyPIIdentifier)
                .setNotificationCustomizationOptions(NotificationCustomizationOptions.create(R.drawable.push_icon))

            MarketingCloudSdk.init(this, builder.build(applicationContext),
                object : MarketingCloudSdk.InitializationListener {
                    override fun complete(status: InitializationStatus) {
                        Log.d("SFMarketingCloud", status.toString())

                    }
                }
            )
        }

        // Setup CMP mgmt
        PreferencesManager.getRemoteConfig(this).config?.iubendaCMPConfiguration?.let {

            // The consent manager is initialised only when the stored config has an Iubenda
            // section; the JSON content is passed as its string form.
            IubendaCMP.initialize(
                this,
                IubendaCMPConfig.builder()
                    .gdprEnabled(it.gdprEnabled)
                    .siteId(it.siteId)
                    .cookiePolicyId(it.cookiePolicyId)
                    .googleAds(it.googleAds)
                    .jsonContent(it.jsonContent.toString())
                    .cssUrl(it.cssURL)
                    .forceConsent(it.forceConsent)
                    .acceptIfDismissed(it.acceptIfDismissed).applyStyles(true)
                    .build()
            )
        }

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // The installation is marked as logged out at every start; only the login chain later sets
        // isLogged back to true.
        val currentInstallation = ParseInstallation.getCurrentInstallation()
        currentInstallation.put("appType", "nativa")
        currentInstallation.put("isLogged", false)
        // saveEventually queues the save so it can be sent later if the network is not available
        // now.
        currentInstallation.saveEventually { }


        //Init the Nielsen sdk for player metering
        nielsenUtils = NielsenUtils()
        // First Nielsen init attempt; it is repeated after the remote config arrives if
        // checkIsInitialized reports false.
        nielsenUtils.nielsenSdkInit()

        //Delete remote config if needed
        PreferencesManager.deleteRemoteConfigIfNeeded(this.applicationContext)

        //Init network manager
        val netManager = NetworkManager(this.applicationContext)
        // The callback gets the freshly downloaded config, or null, in which case the previously
        // stored one is used; if both are missing, none of the steps below run.
        netManager.getRemoteConfig { remoteConfig ->
            val configPar = remoteConfig ?: PreferencesManager.getRemoteConfig(this.applicationContext)
            configPar?.let { localConfiguration ->

                //Get available locations
                netManager.getAvailableLocations(localConfiguration.config.availableLocationsUrl) { comuniList ->
                    netManager.getAvailableArea(localConfiguration.config.availableAreaUrl) { provinceResponse ->

                        comuniList?.comuniList?.map {
                            // Entries for which no City can be built come back as null and are
                            // removed by filterNotNull before saving.
                            City.getCityFromProvinciaFromCity(it, provinceResponse)
                        }?.let {
                            PreferencesManager.saveAvailableLocations(this.applicationContext, it.filterNotNull())
                        }
                    }
                }

                //Save config
                PreferencesManager.saveRemoteConfig(this.applicationContext, localConfiguration)

                //Check if nielsen was init if not init it
                if (!nielsenUtils.checkIsInitialized())
                    nielsenUtils.nielsenSdkInit()

                //Init krux
                localConfiguration.config.kruxConfig?.let {
                    // The Krux segments callback stores the segment string in kruxSegments for
                    // later ad requests.
                    KruxEventAggregator.initialize(
                        this,
                        it.kruxPublisherId,
                        object : KruxSegments {
                            override fun getSegments(segments: String) {
                                kruxSegments = segments
                            }
                        }, false
                    )
                }

                // Whether or not an advertising id arrives, login starts with showPopupIfNeeded
                // true, so only this startup path can schedule the delayed login prompt. A null id
                // leaves the previously saved IDFA in place.
                val listener = object: GoogleAdIdTask.GoogleAdIdListener{
                    override fun onReceive(adId: String?) {
                        if (adId != null) {
                            PreferencesManager.saveIDFA(applicationContext, adId)
                        }

                        executeLogin(true)
                    }
                }

                val ge = GoogleAdIdTask()
                ge.setListener(listener)
                ge.getGoogleAdId(this.applicationContext)
            }
        }

        // Loaded while textScaleLoaded is still false, so the stored value is applied without
        // sending a text-size tracking event.
        textScale = PreferencesManager.getFontScale(instance)
        textScaleLoaded = true

        billingClient = BillingClient.newBuilder(this)
            .setListener(object : PurchasesUpdatedListener {
                // Every outcome reaches purchaseListener. An OK result passes each purchase, or
                // null for a purchase with an empty sku; a cancel or any other code passes a
                // single null.
                override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
                    if (responseCode == BillingClient.BillingResponse.OK
                        && purchases != null) {
                        for (purchase in purchases) {
                            Log.d("PURCHASE", "sku: ${purchase.sku}")
                            purchaseListener?.let{
                                if(TextUtils.isEmpty(purchase.sku))
                                    it.invoke(null)
                                else
                                    it.invoke(purchase)
                            }
                        }
                    } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
                        // Handle an error caused by a user cancelling the purchase flow.
                        purchaseListener?.let{
                            it.invoke(null)
                        }
                    } else {
                        // Handle any other error codes.
                        purchaseListener?.let{
                            it.invoke(null)
                        }
                    }
                }
            }).build()
        // When setup succeeds, purchases are fetched once with no callback, which only logs their
        // skus.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResponseCode: Int) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    getAllPurchases()
                }
            }
            // After a disconnect, a reconnect is tried 10 seconds later with this same listener,
            // so every further disconnect schedules another retry.
            override fun onBillingServiceDisconnected() {
                val handler = Handler()
                handler.postDelayed({
                    // retry the connection
                    billingClient.startConnection(this)
                }, 10000)
            }
        })
    }

    /***
     * Start the performLogin Procedure
     */
    fun executeLogin() {
        // Public entry point that never schedules the delayed login prompt.
        this.executeLogin(showPopupIfNeeded = false)
    }

    /**
     * Only the first call per process forwards to AppRater; later calls do nothing.
     */
    fun ratingCheck(activity: Activity) {
        if (!ratingChecked) {
            AppRater.appLaunched(activity)
            ratingChecked = true
        }
    }

    /**
     * A silent Google sign-in is tried only when a signed-in account exists and an activity is
     * attached. Success, error and cancel all continue to checkActivePurchases, so the sign-in
     * result never stops the chain. Without an account or activity, the chain continues directly.
     */
    internal fun executeLogin(showPopupIfNeeded: Boolean)  {
        var done = false
        val account = GoogleSignIn.getLastSignedInAccount(this)
        if (account?.account != null && this.currentActivity != null) {
            done = true
            val googleLoginManager = GoogleLoginManager()
            googleLoginManager.onCreate(this.currentActivity!!)
            googleLoginManager.silentSignIn(this.currentActivity!!, object : LoginSocialListener {
                override fun onSuccess(token: String?) {
                    checkActivePurchases(showPopupIfNeeded)
                }

                override fun onError() {
                    checkActivePurchases(showPopupIfNeeded)
                }

                override fun onCancel() {
                    checkActivePurchases(showPopupIfNeeded)
                }
            })
        }
        if (!done) {
            checkActivePurchases(showPopupIfNeeded)
        }
    }

    /**
     * Only the first record of the subscription history is sent to the entitlement endpoint. A
     * record with a sku is sent as a PurchaseResponse string, one without a sku as its raw JSON,
     * and the gateway login follows when the call returns. An empty or null history skips straight
     * to the gateway login.
     */
    fun checkActivePurchases(showPopupIfNeeded: Boolean) {
        this.getAllPurchases { purchases ->
            var done = false
            if (purchases?.isNotEmpty() == true) {
                done = true
                purchases.iterator().next()?.let { purch ->
                    if (!TextUtils.isEmpty(purch.sku)) {
                        NetworkManager(instance).apnGatewayProcessSwgEntitlement(
                            PurchaseResponse.initWithPurchase(purch).toString()
                        ) {
                            executeLoginToApnGateway(showPopupIfNeeded)
                        }
                    } else {
                        NetworkManager(instance).apnGatewayProcessSwgEntitlement(
                            purch.originalJson
                        ) {
                            executeLoginToApnGateway(showPopupIfNeeded)
                        }
                    }
                }
            }
            if (!done) {
                executeLoginToApnGateway(showPopupIfNeeded)
            }
        }
    }

    /**
     * Logs in to the gateway and then syncs Marketing Cloud, loggedInUser, loginListener and the
     * Parse session from the returned profile, which may be null.
     */
    fun executeLoginToApnGateway(showPopupIfNeeded: Boolean) {
        NetworkManager(this.applicationContext).apnGatewayLogin { profile ->

            setupSFMarketingCloudSdk(profile)

            this.loggedInUser = profile

            // The prompt is only considered when showPopupIfNeeded is true and the user is not
            // authorized; a null profile counts as not authorized.
            if(!showPopupIfNeeded || this.loggedInUser?.authorization == true) {
                //Do nothing
            } else {
                //Else delayed paywall visualization
                val handler = Handler()
                // After 2 seconds the activity current at that moment is used, so nothing happens
                // if the app has no activity by then.
                handler.postDelayed({
                    this.currentActivity?.let { cont ->

                        if ((AppRater.getLaunchesCount(this.applicationContext) % RepApplication.LOGGEDIN_CHECK_EVERY) == 0L) {
                            //Resolve the login service url
                            PreferencesManager.getRemoteConfig(this) { remoteConfig ->

                                remoteConfig.loginService?.feedUrl?.let { feedUrl ->

                                    val generatedUrl =  AuthInterceptor.replaceAuthParamsInUrl(
                                        this,
                                        feedUrl,
                                        RepApplication.instance.loggedInUser
                                    )
                                    // The feed URL gets auth params filled in from the profile
                                    // stored on the companion instance, then is resolved against
                                    // the current activity.
                                    ContentResolverUtils.resolveContentUrl(
                                        cont,
                                        null,
                                        generatedUrl
                                    )
                                }
                            }
                        }
                    }
                }, 2000)
            }

            //Notify the listener whether the user is authorized
            this.loginListener?.invoke(this.loggedInUser?.authorization == true)

            // With a profile hashId, Parse is logged in using the hashId as username and its
            // Base64 form as password. If that user does not exist, it is created with the same
            // credentials. Any other login error leaves Parse without a user for this pass.
            profile?.let { userProfile ->
                userProfile.profile?.hashId?.let {

                    ParseInstallation.getCurrentInstallation().put("isLogged", true)
                    ParseInstallation.getCurrentInstallation().put("username", it)
                    ParseInstallation.getCurrentInstallation().saveEventually { }

                    val parseUser = ParseUser()
                    val encodedProfileHash =
                        Base64.encodeToString(it.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

                    parseUser.username = it
                    parseUser.setPassword(encodedProfileHash)

                    ParseUser.logInInBackground(
                        parseUser.username,
                        encodedProfileHash,
                        object : LogInCallback {
                            override fun done(user: ParseUser?, e: ParseException?) {
                                if (e == null && user != null) {
                                    //Success login procedure
                                    //Refresh parse user values
                                    addDefaultParseUserFieldsIfNeeded(user)

                                    onParseLoginSuccess(user)
                                } else {
                                    //Do signup procedure with same username and password
                                    val errorCode = e?.code
                                    if (errorCode == ParseException.OBJECT_NOT_FOUND) {
                                        //Do Signup Procedure
                                        parseUser.signUpInBackground(object : SignUpCallback {
                                            override fun done(signUpError: ParseException?) {
                                                if (signUpError == null) {
                                                    addDefaultParseUserFieldsIfNeeded(parseUser)
                                                    onParseLoginSuccess(parseUser)
                                                }
                                            }
                                        })
                                    }
                                }

                                // Scheduled from the login callback whether the login succeeded or
                                // not, and only once per process because of the flag.
                                if (!notificationsEnabledChecked) {
                                    notificationsEnabledChecked = true
                                    val handler = Handler()
                                    handler.postDelayed({
                                        val contex = applicationContext
                                        PushEnableReminder.showPushEnabledIfNeeded(contex)
                                    }, 1000)
                                }

                            }
                        })
                    // Returning here skips the logout below, which is only for a null profile or a
                    // profile without a hashId.
                    return@apnGatewayLogin
                }
            }
            // With no identifiable profile, Parse falls back to the anonymous device user built in
            // onParseLogout.
            ParseUser.logOut()
            onParseLogout()

        }
    }

    /**
     * Signs out of Google when an activity is attached, tells loginListener the user is not
     * authorized, removes the Marketing Cloud logged-in tag and switches Parse to the anonymous
     * user.
     */
    fun executeLogout() {

        //Call Google Logout
        currentActivity?.let {
            val googleLoginManager = GoogleLoginManager()
            googleLoginManager.onCreate(it)
            googleLoginManager.logout(it)
        }

        this.loginListener?.invoke(false)

        this.setupSFMarketingCloudSdk(null)

        ParseUser.logOut()
        onParseLogout()
    }

    /***
     * Setup Contact key For Marketing Cloud SDK
     */
    internal fun setupSFMarketingCloudSdk(userProfile: UserProfile?) {

        // With a profileId, the contact key is set to it and the logged-in tag is added once the
        // SDK is ready.
        userProfile?.profile?.profileId?.let {
            MarketingCloudSdk.requestSdk(object : MarketingCloudSdk.WhenReadyListener {
                override fun ready(sdk: MarketingCloudSdk) {

                    val client = sdk.registrationManager.edit()
                    client.setContactKey(it)
                    client.addTag(RepApplication.SF_ISLOGGEDIN_TAG)
                    client.commit()
                }
            })
        }

        // This elvis branch runs only when the profile or its profileId is null, and removes the
        // logged-in tag.
        userProfile?.profile?.profileId?:let{
            MarketingCloudSdk.requestSdk(object : MarketingCloudSdk.WhenReadyListener {
                override fun ready(sdk: MarketingCloudSdk) {

                    val client = sdk.registrationManager.edit()
                    client.removeTag(RepApplication.SF_ISLOGGEDIN_TAG)
                    client.commit()
                }
            })
        }
    }

    /***
     * Call when Parse is logged in
     */
    internal fun onParseLoginSuccess(user: ParseUser) {
        // The broadcast is sent only from the save callback, so receivers see an installation
        // already linked to the user and flagged as logged in.
        val install = ParseInstallation.getCurrentInstallation()
        install.put("user", user)
        install.put("isLogged", true)
        install.saveEventually {
            val intent = Intent("it.elemedia.calrenex.it.androidLogin")
            sendBroadcast(intent)
        }
    }

    /***
     * Call when Parse is logged out
     */
    internal fun onParseLogout() {

        // The anonymous user comes from the stored IDFA. The username is the IDFA reversed and the
        // password is the Base64 of that reversed string; for example, "abc" becomes username
        // "cba".
        val parseUser = ParseUser()
        val idfa = PreferencesManager.getIDFA(this)
        val reversedIdfa = idfa.reversed().toString()
        val password = Base64.encodeToString(reversedIdfa.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

        parseUser.username = reversedIdfa
        parseUser.setPassword(password)

        ParseUser.logInInBackground(
            parseUser.username,
            password,
            object : LogInCallback {
                override fun done(user: ParseUser?, e: ParseException?) {
                    if (e == null && user != null) {
                        //Success login procedure
                        onParseLogout(user)
                    } else {
                        //Do signup procedure with same username and password
                        val errorCode = e?.code
                        // A missing user triggers a signup with the same credentials; any other
                        // login error is ignored and the installation stays as it was.
                        if (errorCode == ParseException.OBJECT_NOT_FOUND) {
                            //Do Signup Procedure
                            parseUser.signUpInBackground(object : SignUpCallback {
                                override fun done(signUpError: ParseException?) {
                                    if (signUpError == null) {
                                        onParseLogout(parseUser)
                                    }
                                }
                            })
                        }
                    }
                }
            })

    }

    /***
     * Call when Parse is logged out and anonymous login
     */
    internal fun onParseLogout(user: ParseUser) {

        // Any exception from the field defaults or the installation update is caught and
        // discarded.
        try {
            addDefaultParseUserFieldsIfNeeded(user)

            val install = ParseInstallation.getCurrentInstallation()
            install.put("user", user)
            install.put("isLogged", false)
            install.put("username", user.username)
            install.saveEventually {
                val intent = Intent("it.elemedia.calrenex.it.androidLogin")
                sendBroadcast(intent)
            }
            // Also queues a save of whatever ParseUser.getCurrentUser() returns after the login.
            ParseUser.getCurrentUser().saveEventually { }
        }
        catch (e: Exception){}
    }

    /***
     * Add default parameters for rep version of application
     */
    fun addDefaultParseUserFieldsIfNeeded(user: ParseUser){

        // Each default is written only when the field is missing, so existing user choices are
        // kept; the save is queued either way.
        if (user["notificationsTime"] == null) {
            user.put("notificationsTime", "Mattina")
        }

        if (user["notificationsEnabled"] == null) {
            user.put("notificationsEnabled", true)
        }

        if(user["offlineArticles"] == null) {
            user.put("offlineArticles", JSONObject())
        }

        if(user["SavedArticles"] == null) {
            user.put("SavedArticles", JSONObject())
        }

        if(user["SavedVideos"] == null) {
            user.put("SavedVideos", JSONObject())
        }

        if(user["Categories"] == null) {
            val newCategoriesList = listOf("breaking_news", "reptv")
            user.put("Categories", newCategoriesList)
        }
        user.saveEventually { }
    }

    //Drawer Video Playing
    fun appSendPlaybackEvent(videoItem: NielsenUtils.VideoItem) {
        // Skipped while a video is already being metered, so a playback event is not sent in the
        // middle of a running session.
        if(!isVideoMetering) {
            nielsenUtils.appSendPlaybackEvent(videoItem)
            //Track profiling media impression
            WebTrekkUtils.trackMedia(applicationContext, videoItem,
                WebTrekkUtils.PlayerAction.videoInit, lastMediaRef, 0)
        }
    }

    /**
     * Playback position at the last position-tracking event; reset when each metered video starts.
     */
    private var lastTrackedPosition = 0
    /**
     * Ads report advStart and normal videos report videoPlay, in both cases with the current
     * lastMediaRef and position 0.
     */
    fun appStartMeteringVideo(videoItem: NielsenUtils.VideoItem) {
        nielsenUtils.appStartMeteringVideo(videoItem)
        lastTrackedPosition = 0
        val action = if (videoItem.checkIsAd()){
            WebTrekkUtils.PlayerAction.advStart
        }else{
            WebTrekkUtils.PlayerAction.videoPlay
        }

        WebTrekkUtils.trackMedia(applicationContext, videoItem, action, lastMediaRef,0)


        if (!videoItem.checkIsAd()){
            lastMediaRef = WebTrekkUtils.MediaRef.noRef.tag
        }
        isVideoMetering = true
    }

    /**
     * Works only while metering. Ads report advEnd, anything else reports videoPause, with the
     * last playback position or 0.
     */
    fun appStopMeteringVideo() {

        if (isVideoMetering) {
            nielsenUtils.appStopMeteringVideo()

            val action = if (nielsenUtils.videoItem?.checkIsAd() == true) {
                WebTrekkUtils.PlayerAction.advEnd
            } else {
                WebTrekkUtils.PlayerAction.videoPause
            }
            //Track profiling media pause
            WebTrekkUtils.trackMedia(applicationContext,
                nielsenUtils.videoItem, action, nielsenUtils.lastPlaybackPosition ?: 0)
            isVideoMetering = false
        }
    }

    /**
     * Unlike appStopMeteringVideo, this sends videoStop and ends Nielsen metering even when no
     * metering is active.
     */
    fun appEndMeteringVideo() {
        //Track profiling media stop
        WebTrekkUtils.trackMedia(applicationContext,
            nielsenUtils.videoItem, WebTrekkUtils.PlayerAction.videoStop, nielsenUtils.lastPlaybackPosition ?: 0)
        nielsenUtils.appEndMeteringVideo()
        isVideoMetering = false
    }

    /**
     * Cinema mode can only be flagged while a video is being metered and is not already flagged.
     */
    fun appGoToCinemaModeVideo() {
        if(!trackedCinemaMode && isVideoMetering) {
            trackedCinemaMode = true
        }
    }

    fun appExitFromCinemaModeVideo() {
        if(trackedCinemaMode && isVideoMetering) {
            trackedCinemaMode = false
        }
    }

    /**
     * For non-ad videos, position events are rate limited. Videos with a known length, or any
     * non-live video, are tracked in steps of a tenth of their length. Live videos without a
     * length are tracked in steps of 60.
     */
    fun setPlaybackPosition(position: Int?) {
        //Save current position
        nielsenUtils.setPlaybackPosition(position)
        val videoItem = nielsenUtils.videoItem
        if(videoItem != null && !videoItem.checkIsAd()) {
            // A missing length counts as 0, which together with isLive picks the branch below.
            val length = videoItem.metadata?.length?.let{
                Integer.parseInt(it)
            } ?: 0

            if(length > 0 || !videoItem.isLive){
                videoItem.metadata?.length?.let { l ->
                    val length = Integer.parseInt(l)

                    // Videos of 15 or less are never position-tracked. Example: for length 300 the
                    // step is 30, so with lastTrackedPosition 0 an event fires at position 31,
                    // then after 61.
                    if(length > 15) {
                        if((position ?: 0) > (lastTrackedPosition + (length / 10))) {
                            //We need to track position
                            WebTrekkUtils.trackMedia(applicationContext,
                                nielsenUtils.videoItem,
                                WebTrekkUtils.PlayerAction.videoPos,
                                nielsenUtils.lastPlaybackPosition ?: 0)

                            lastTrackedPosition = position ?: 0
                        }
                    }
                }
            } else {
                if((position ?: 0) > (lastTrackedPosition + 60)) { //tracks position every 1 min
                    //We need to track position if we are in live list
                    WebTrekkUtils.trackMedia(applicationContext,
                        nielsenUtils.videoItem,
                        WebTrekkUtils.PlayerAction.videoPos,
                        nielsenUtils.lastPlaybackPosition ?: 0)

                    lastTrackedPosition = position ?: 0
                }
            }
        }
    }

    /**
     * Current Activity
     */
    var currentActivity: BaseActivity? = null

    /***
     * Track App Background
     */
    var appIsInBackground: Boolean = true
        set(value) {
            // The side effects run only on an actual change, so setting the same value again does
            // nothing. The initial true means the first false assignment counts as coming to the
            // foreground.
            if(field != value) {
                /***
                 * Handle Webtrekk track here
                 */
                if (value) {
                    appGoesBackground()
                } else {
                    appGoesForeground()
                }
            }
            field = value
        }

    private var appStartTracked = false
    private var trackedCinemaMode = false
    private var isVideoMetering = false

    /**
     * The first foreground of the process is tracked as a start and later ones as resumes; players
     * are told about the resume in both cases.
     */
    private fun appGoesForeground(){

        if(appStartTracked) {
            WebTrekkUtils.trackResume(applicationContext)
        } else {
            appStartTracked = true
            WebTrekkUtils.trackStart(applicationContext)
        }
        PlayerManager.getInstance().onActivityResumed()
        PlayerController.appComeFrg(applicationContext)
    }

    /**
     * Reports the background transition to tracking and tells both player components to react to
     * it.
     */
    private fun appGoesBackground(){
        WebTrekkUtils.trackBackground(applicationContext)
        PlayerManager.getInstance().onActivityPaused()
        PlayerController.appGoesBkg(applicationContext)
    }

    /**
     * Font Scale
     */
    private var textScaleLoaded = false
    /**
     * A changed value is saved to preferences. A size-up or size-down event is sent only after the
     * initial load; for example 1.0 to 1.2 sends an up event, and 1.2 to 1.0 a down event.
     */
    var textScale: Float = 1f
        set(value) {
            //Update font scale here
            if(field != value) {
                if (textScaleLoaded) {
                    if (value > field) {
                        //Upgrade font scale
                        WebTrekkUtils.trackTextSizeUp(this)
                    } else {
                        //Downgrade font scale
                        WebTrekkUtils.trackTextSizeDown(this)
                    }
                }
                field = value

                PreferencesManager.saveFontScale(this, value)
            }
        }

    // To manage if device are in low memory state
    private val mMemoryBoss = MemoryBoss()

    /**
     * Only onTrimMemory acts; the other callbacks are required by the interface and do nothing.
     */
    inner class MemoryBoss : ComponentCallbacks2{
        override fun onConfigurationChanged(newConfig: Configuration) {
            //Do nothing
        }

        override fun onLowMemory() {
            //Do nothing
        }

        override fun onTrimMemory(level: Int) {
            // When the UI is hidden, the app is treated as backgrounded, which fires
            // appGoesBackground if it was in the foreground, and the activity reference is
            // dropped.
            if(level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN){
                appIsInBackground = true
                //Handle current activity release
                this@RepApplication.currentActivity = null
            }
        }
    }

    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    private fun createNotificationChannel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val name = getString(R.string.notifications_channel_name)
            val description = getString(R.string.notifications_channel_description)
            // Two channels are registered, one with high importance for general notifications and
            // one with default importance for the player; notifications must use these same id
            // strings to land in them.
            val channel = NotificationChannel("727", name, importance)
            channel.description = description

            val playerName = getString(R.string.notification_player_channel_name)
            val playerDescription = getString(R.string.notification_player_channel_description)
            val playerChannel = NotificationChannel("728", playerName, NotificationManager.IMPORTANCE_DEFAULT)
            playerChannel.description = playerDescription

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
            notificationManager?.createNotificationChannel(playerChannel)
        }
    }

    /**
     * The callback gets the subscription history, or null when the client is not ready or the
     * query fails. It is called before the records are logged, and it may be omitted to only log.
     */
    fun getAllPurchases(callback: ((List<Purchase>?) -> Unit)? = null) {
        //Get all user purchases
        if (billingClient.isReady) {
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS)
            { responseCode, purchaseHistoryRecordList ->
                if (responseCode == BillingClient.BillingResponse.OK && purchaseHistoryRecordList != null) {
                    callback?.invoke(purchaseHistoryRecordList)

                    for (purchase in purchaseHistoryRecordList) {
                        Log.d("PURCHASE", "sku: ${purchase.sku}")
                    }
                } else {
                    callback?.invoke(null)
                }
            }
        } else {
            callback?.invoke(null)
        }
    }

    /**
     * Without a current activity, nothing happens and the callback is not called.
     */
    fun queryProductsToBill(product: String, callback: (Purchase?) -> Unit) {
        currentActivity?.let {
            queryProductsToBill(it, product, callback)
        }
    }

    /**
     * The callback becomes purchaseListener and is called only from onPurchasesUpdated once the
     * billing flow ends. A new call replaces any earlier callback.
     */
    fun queryProductsToBill(activity: Activity, product: String, callback: (Purchase?) -> Unit) {
        //Buy a product
        purchaseListener = callback

        val skuList = ArrayList<String>()
        skuList.add(product)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        // The billing flow is launched only for the details entry whose sku equals the requested
        // product; other entries are only logged.
        billingClient.querySkuDetailsAsync(params.build()) {
                responseCode, skuDetailList ->
            if (responseCode == BillingClient.BillingResponse.OK && skuDetailList != null) {
                for (details in skuDetailList) {
                    Log.d("BILLING", Gson().toJson(details))
                    if (product == details.sku) {

                        val flowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build()

                        // Launch the billing flow
                        Log.d("BILLING", billingClient.launchBillingFlow(activity, flowParams).toString())
                    } else {
                        Log.d("BILLING", "prodotto non trovato ${product}")
                    }
                }
            }
        }
    }
}
