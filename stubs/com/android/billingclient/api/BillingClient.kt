/*
 * Stand-in for Google Play billing, which no registry here serves: only the members the library
 * calls. The store lists the SkuDetails JSON in `listed`, holds the `owned` purchases and stays
 * unpaid (every flow is cancelled) unless a test sets `paid`.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

import java.util.UUID

import org.json.JSONObject

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponse {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder {
        private lateinit var listener: PurchasesUpdatedListener

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener)
    }

    fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(BillingResponse.OK)

    fun endConnection() {}

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val found = listed.map(::SkuDetails).filter { it.sku in params.skus }
        if (found.isEmpty()) {
            listener.onSkuDetailsResponse(BillingResponse.ITEM_UNAVAILABLE, null)
        } else {
            listener.onSkuDetailsResponse(BillingResponse.OK, found)
        }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        if (paid) {
            val purchase = Purchase(params.skuDetails.sku, UUID.randomUUID().toString())
            owned.add(purchase)
            listener.onPurchasesUpdated(BillingResponse.OK, listOf(purchase))
        } else {
            listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null)
        }
        return BillingResponse.OK
    }

    fun queryPurchases(skuType: String) = PurchasesResult(owned.toList())

    fun consumeAsync(purchaseToken: String, listener: ConsumeResponseListener) {
        owned.removeAll { it.purchaseToken == purchaseToken }
        listener.onConsumeResponse(BillingResponse.OK, purchaseToken)
    }

    companion object {
        var listed = mutableListOf<String>()
        var owned = mutableListOf<Purchase>()
        var paid = false

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

class PurchasesResult(val purchasesList: List<Purchase>?)

class Purchase(val sku: String, val purchaseToken: String)

class SkuDetails(val originalJson: String) {
    val sku: String = JSONObject(originalJson).getString("productId")

    /** The price that the dialog shows. */
    val price: String get() = JSONObject(originalJson).getString("price")
}

class BillingFlowParams private constructor() {
    lateinit var skuDetails: SkuDetails

    fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }

    fun build() = this

    companion object {
        @JvmStatic
        fun newBuilder() = BillingFlowParams()
    }
}

class SkuDetailsParams private constructor() {
    var skus = listOf<String>()

    fun setType(skuType: String) = this

    fun setSkusList(skus: List<String>) = apply { this.skus = skus }

    fun build() = this

    companion object {
        @JvmStatic
        fun newBuilder() = SkuDetailsParams()
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>?)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(responseCode: Int, purchaseToken: String)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(responseCode: Int)

    fun onBillingServiceDisconnected()
}
