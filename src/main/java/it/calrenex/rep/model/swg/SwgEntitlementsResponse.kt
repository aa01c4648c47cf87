/*
 * Maps an entitlements JSON response for Gson. Each property reads the key in its SerializedName,
 * and the list defaults to empty when built in Kotlin without an argument.
 */
package it.calrenex.rep.model.swg

import com.google.gson.annotations.SerializedName

data class SwgEntitlementsResponse(
    @SerializedName("entitlements")
    val entitlements: List<Entitlement> = emptyList()
) {
    data class Entitlement(
        @SerializedName("name")
        val name: String,
        @SerializedName("products")
        val products: List<String>,
        @SerializedName("source")
        val source: String,
        @SerializedName("subscriptionToken")
        val subscriptionToken: String
    )
}
