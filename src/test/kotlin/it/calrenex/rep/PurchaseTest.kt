/*
 * Drives the paywall's subscription offers and the start-up purchase restore through the app
 * against the local content server, checking which gateway calls follow and that the user never
 * becomes premium. openPaywall prepares each paywall test: it waits for the start login to produce
 * a user, then opens the remote config's paywall feed URL in a web view. Without a shadow, tapping
 * an offer returns to the paywall and no gateway POST follows. With PaidBilling installed per test
 * through @Config, both the purchase history and each launched flow answer with a purchase on the
 * main looper, and the app posts it to googletransaction before logging in again.
 */
package it.calrenex.rep

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import it.calrenex.rep.persistence.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

/**
 * Buying a subscription on the paywall page and restoring purchases at the start. The billing stand-in
 * answers unpaid; [PaidBilling], in these tests only, plays a billing service that answers paid. The gateway
 * grants nothing either way.
 */
@RunWith(RepTestRunner::class)
class PurchaseTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read on each access, so it always names the application instance current at that moment.
     */
    private val rep get() = RepApplication.instance
    private val server get() = TestRepApplication.server

    @Test
    fun buyingAnOfferIsCancelledByBillingAndTheUserStaysUnpaid() {
        val (_, page) = openPaywall()
        val progress = page.webView.rootView.findViewById<ProgressBar>(R.id.progress)
        // Request count before the tap; later checks look only at requests logged after this
        // index.
        val sent = server.requests().size

        page.tap("Rep digitale, mensile")
        // The spinner shows as soon as the offer is tapped and must be gone again before the
        // outcome is checked.
        assertEquals(View.VISIBLE, progress.visibility)
        assertTrue(AppHost.idleUntil { progress.visibility == View.GONE })

        // The page stays on the paywall; it never moves on to purchasecomplete.
        assertTrue(page.url.startsWith(WebViewHost.HOST + "gw/wi/dev.paywall?"))
        assertFalse(server.requests().drop(sent).any { it.startsWith("POST /gw/") })
        assertFalse(rep.loggedInUser!!.isPremium)
    }

    @Test
    @Config(shadows = [PaidBilling::class])
    fun aCompletedPurchaseIsSentToTheGatewayWhichGrantsNothing() {
        val (_, page) = openPaywall()
        val sent = server.requests().size
        // Kept so the re-login can be detected by identity: after the gateway login the app holds
        // a different user object.
        val profile = rep.loggedInUser

        page.tap("Rep digitale, annuale")

        assertTrue(AppHost.idleUntil { page.url.contains("/gw/wi/dev.purchasecomplete?") })
        // The transactionId in the URL is the SKU that PaidBilling echoed back, here the yearly
        // offer that was tapped.
        assertTrue(page.url.startsWith(WebViewHost.HOST + "gw/wi/dev.purchasecomplete?transactionId=rep_digital_yearly&"))
        val gateway = server.requests().drop(sent).filter { it.startsWith("POST /gw/") }
        // Order matters: the transaction is sent first, then the gateway login that follows it.
        assertEquals(listOf("POST /gw/googletransaction", "POST /gw/login"), gateway)
        assertTrue(AppHost.idleUntil { rep.loggedInUser !== profile })
        assertFalse(rep.loggedInUser!!.isPremium)
    }

    @Test
    @Config(shadows = [PaidBilling::class])
    fun aPurchaseInTheHistoryIsSentToTheGatewayBeforeTheStartLogin() {
        // Taken before the looper is idled, so gateway calls made by the start work during the
        // wait fall after this index.
        val sent = server.requests().size

        assertTrue(AppHost.idleUntil { rep.loggedInUser != null })

        val gateway = server.requests().drop(sent).filter { it.startsWith("POST /gw/") }
        // The monthly purchase from the history reaches the gateway before the start's login, yet
        // still grants nothing.
        assertEquals(listOf("POST /gw/googletransaction", "POST /gw/login"), gateway)
        assertFalse(rep.loggedInUser!!.isPremium)
    }

    private fun openPaywall(): Pair<Activity, WebViewHost> {
        PreferencesManager.saveOnBoarding(app, false)
        assertTrue(AppHost.idleUntil { rep.loggedInUser != null })
        // Each !! fails the test if the config has no paywall service or that service has no feed
        // URL.
        val (screen, page) = WebViewHost.open(PreferencesManager.getRemoteConfig(app).paywallService!!.feedUrl!!)
        // Confirms the offers rendered, since the tests tap them by these labels.
        assertTrue(page.text.contains("Rep digitale, mensile"))
        return screen to page
    }

    /** A billing service that answers paid: a subscription in the history, and every billing flow bought. */
    @Implements(BillingClient::class)
    class PaidBilling {
        /**
         * The BillingClient being shadowed, needed to reach its private purchases listener.
         */
        @RealObject
        private lateinit var client: BillingClient

        @Implementation
        fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
            // Posted rather than called, so the answer arrives asynchronously after the query
            // returns.
            Handler(Looper.getMainLooper()).post {
                listener.onPurchaseHistoryResponse(BillingClient.BillingResponse.OK, listOf(purchase("rep_digital_monthly")))
            }
        }

        @Implementation
        fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
            // Read by reflection; this depends on the client keeping its listener in a field named
            // purchasesUpdatedListener.
            val listener = ReflectionHelpers.getField<PurchasesUpdatedListener>(client, "purchasesUpdatedListener")
            // The SKU is taken from the params' skuDetails through getSku, so the purchase matches
            // the tapped offer: for example, the yearly offer yields rep_digital_yearly.
            val sku = ReflectionHelpers.getField<Any>(params, "skuDetails").let { ReflectionHelpers.callInstanceMethod<String>(it, "getSku") }
            // Posted so the listener runs after launchBillingFlow has returned OK.
            Handler(Looper.getMainLooper()).post {
                listener.onPurchasesUpdated(BillingClient.BillingResponse.OK, listOf(purchase(sku)))
            }
            return BillingClient.BillingResponse.OK
        }

        /**
         * The purchase is parsed from JSON, and its token is built from the SKU, giving
         * token-rep_digital_yearly for the yearly offer.
         */
        private fun purchase(sku: String) = Purchase("""{"orderId":"GPA.3300-0001","packageName":"it.elemedia.calrenex.it.android",
            "productId":"$sku","purchaseTime":1714550400000,"purchaseToken":"token-$sku","autoRenewing":true}""")
    }
}
