/*
 * Drives a donation screen on Google Play Billing. It loads in-app sku details from SkuCache or a
 * billing query into skuDetails, then publishes an integer state and the selected index with its
 * price on conflated channels that the UI reads through getState and getPurchaseResult. The
 * constructor loads any cached skus and always starts refreshSkus. selectSku and launchBillingFlow
 * require state 0, which is offered only after four filtered skus are stored. Purchases from the
 * listener or from queryPurchases are consumed.
 */
package com.sydafen.eltavan.support.donate

import android.annotation.SuppressLint
import android.app.Activity
import android.arch.lifecycle.ViewModel
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.sydafen.eltavan.support.billing.BillingException
import com.sydafen.eltavan.support.billing.awaitConnection
import com.sydafen.eltavan.support.cache.SkuCache

import io.eltavan.native_lib.Native

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

@SuppressLint("StaticFieldLeak")
class DonationViewModel(private val appContext: Context, private val config: JSONObject?) : ViewModel(), CoroutineScope {

    /**
     * Parent of every launch and async here; cancelChildren clears pending work without cancelling
     * the job itself, so later launches still run.
     */
    private val job = Job()

    /**
     * Work defaults to IO, but refreshSkus and consumePurchases switch to Main.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.IO + job

    /**
     * Reading value before anything has been offered throws, so the check calls fail until a first
     * state exists.
     */
    private val state = ConflatedBroadcastChannel<Int>()
    /**
     * Holds the selected sku index and that sku's price.
     */
    private val purchaseResult = ConflatedBroadcastChannel<Pair<Int, String>>()

    /**
     * Once filled by filterSkus it holds exactly four entries, so indices 0..3 are valid.
     */
    private var skuDetails: List<SkuDetails> = emptyList()

    /**
     * Purchases from launched flows arrive here; any other response code, or a null list, is
     * ignored.
     */
    private val billingClient = BillingClient.newBuilder(appContext)
            .setListener { responseCode, purchases ->
                if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                    consumePurchases(purchases)
                }
            }
            .build()

    /**
     * The JSON array is parsed once; the list is empty when config is null or has no "skus" array.
     */
    val skuList: List<String> by lazy { skuListOptions.toList() }

    // The sku ids of config's "skus" array, in order.
    private val skuListOptions: List<String>
        get() = config?.optJSONArray("skus")?.let { skus -> List(skus.length()) { skus.getString(it) } }.orEmpty()

    init {
        // Cached JSON strings are rebuilt into SkuDetails; a null load result leaves availableSkus
        // null.
        val availableSkus = SkuCache.getInstance(appContext).load(skuList)?.let { skuOptions ->
            skuOptions.map { sku -> SkuDetails(sku) }.filterSkus(skuList)
        }
        if (availableSkus != null) {
            skuDetails = availableSkus
            // Index 1 is preselected, which is the second sku in skuList order.
            purchaseResult.offer(1 to skuDetails[1].price)
            state.offer(0)
        }

        // Progress state 1 is requested only on a cache miss; with a cache hit the refresh updates
        // quietly.
        refreshSkus(skuList, availableSkus == null)
    }

    suspend fun launchBillingFlow(activity: Activity) {
        // Runs before the check, so an in-flight refresh is cancelled even if the check then
        // throws.
        switchDialog()
        check(state.value == 0)
        // Read before suspending, so a selectSku made during the connection wait is not used.
        val index = purchaseResult.value.first
        billingClient.awaitConnection()
        // Consumes leftover in-app purchases before a new one starts.
        loadSkuDetails()
        val params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails[index])
                .build()
        val responseCode = billingClient.launchBillingFlow(activity, params)
        if (responseCode != BillingClient.BillingResponse.OK) {
            throw BillingException(responseCode, "Launch donation flow failed")
        }
        // After state 1, selectSku and a further launch fail their checks until a refresh offers 0
        // again.
        state.offer(1)
    }

    suspend fun loadSkuDetails() {
        // A null purchasesList counts as empty.
        val purchases = withContext(Dispatchers.Default) {
            billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList.orEmpty()
        }
        if (purchases.isEmpty()) {
            return
        }
        // Awaits only the issuing of the consumeAsync calls; their callbacks are ignored.
        consumePurchases(purchases).await()
    }

    // Keeps the skus whose id starts with the prefix supplied by the native library, ordered like inputs
    private fun List<SkuDetails>.filterSkus(inputs: List<String>): List<SkuDetails> {
        return this.filter {
            // The prefix is fetched again for every sku. Ids missing from inputs get index -1 and
            // sort first, and any count other than four throws.
            it.sku.startsWith(String(Native.INSTANCE.nativeUtilInstance.util(2, 1) as ByteArray, Charsets.UTF_8))
        }.sortedBy { inputs.indexOf(it.sku) }.also { check(it.size == 4) }
    }

    fun selectSku(index: Int) {
        check(state.value == 0)
        check(index in 0..3)
        purchaseResult.offer(index to skuDetails[index].price)
    }

    /**
     * One consumeAsync per purchase on Main, results discarded.
     */
    private fun consumePurchases(purchases: List<Purchase>): Deferred<Unit> = async(Dispatchers.Main) {
        purchases.forEach { purchase ->
            billingClient.consumeAsync(purchase.purchaseToken) { _, _ -> }
        }
    }

    fun refreshSkus(editedSkuList: List<String>, displayCircularProgressState: Boolean) {
        switchDialog()
        if (displayCircularProgressState) {
            state.offer(1)
        }
        launch(Dispatchers.Main) {
            try {
                billingClient.awaitConnection()
                val skuDetailsParams = SkuDetailsParams.newBuilder()
                        .setType(BillingClient.SkuType.INAPP)
                        .setSkusList(editedSkuList)
                        .build()
                // Bridges the callback into a suspension; a non-OK response resumes with null.
                val skuDetailsResult = suspendCoroutine<List<SkuDetails>?> { continuation ->
                    billingClient.querySkuDetailsAsync(skuDetailsParams) { responseCode, skuDetailsList ->
                        continuation.resume(if (responseCode == BillingClient.BillingResponse.OK) skuDetailsList else null)
                    }
                }
                if (skuDetailsResult != null) {
                    skuDetails = skuDetailsResult.filterSkus(editedSkuList)
                    // Stores the original JSON that the constructor reads back through SkuCache.
                    SkuCache.getInstance(appContext).save(skuDetails.map { it.originalJson })
                    purchaseResult.offer(1 to skuDetails[1].price)
                    state.offer(0)
                } else if (displayCircularProgressState) {
                    state.offer(2)
                }
            } catch (e: BillingException) {
                if (displayCircularProgressState) {
                    state.offer(2)
                }
            }
        }
    }

    override fun onCleared() {
        // Cancelling the job itself stops any later coroutine in this scope.
        job.cancel()
        billingClient.endConnection()
    }

    /**
     * Each call opens a new subscription that first receives the latest value.
     */
    fun getPurchaseResult(): ReceiveChannel<Pair<Int, String>> = purchaseResult.openSubscription()

    fun getState(): ReceiveChannel<Int> = state.openSubscription()

    // Starts a new dialog step: refreshes still running from an earlier step would overwrite its state.
    private fun switchDialog() = job.cancelChildren()

    fun retryRefresh() {
        switchDialog()
        // Retry is allowed only from state 2, which refreshSkus offers after a failure.
        check(state.value == 2)
        refreshSkus(skuList, true)
    }

}
