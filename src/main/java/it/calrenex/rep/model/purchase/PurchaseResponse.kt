/*
 * Serializable, Gson-mapped snapshot of a billing purchase. initWithPurchase copies fields from a
 * billing library Purchase, and toString renders the object as JSON.
 */
package it.calrenex.rep.model.purchase

import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class PurchaseResponse(
    @SerializedName("orderId") val orderId: String?,
    @SerializedName("packageName") val packageName: String?,
    @SerializedName("productId") val productId: String?,
    @SerializedName("purchaseTime") val purchaseTime: Long?,
    @SerializedName("purchaseState") val purchaseState: Int?,
    @SerializedName("purchaseToken") val purchaseToken: String?,
    @SerializedName("autoRenewing") val autoRenewing: Boolean?
) : Serializable {
    /**
     * Returns the JSON form, using the SerializedName keys, instead of the data class default.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }

    companion object {
        fun initWithPurchase(purchase: Purchase): PurchaseResponse {
            return PurchaseResponse(
                purchase.orderId,
                if (purchase.packageName.isNullOrEmpty().not()) purchase.packageName else "it.elemedia.calrenex.it.android",
                purchase.sku,
                purchase.purchaseTime,
                0,
                purchase.purchaseToken,
                purchase.isAutoRenewing
            )
        }
    }
}
