package com.sydafen.eltavan.support.donate

import android.app.Activity
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelStore
import android.os.Looper

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetails

import io.eltavan.native_lib.Native

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DonationViewModelTest {

    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).get()
    // The store lists the skus in the reverse of config's order.
    private val listing = listOf("d", "c", "b", "a").map { """{"productId": "donate_$it", "price": "price_$it"}""" }
    private val config = JSONObject("""{"skus": ["donate_a", "donate_b", "donate_c", "donate_d"]}""")

    private val DonationViewModel.state get() = getState().poll()
    private val DonationViewModel.result get() = getPurchaseResult().poll()

    @Before
    fun setUp() {
        Native.INSTANCE.setContext(app)
        BillingClient.listed = listing.toMutableList()
        BillingClient.owned = mutableListOf()
        BillingClient.paid = false
    }

    private fun model() = DonationViewModel(app, config)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Runs a suspend call while the main looper, which it may wait on, keeps running.
    private fun <T> drive(block: suspend () -> T): T {
        val deferred = GlobalScope.async(Dispatchers.Unconfined) { block() }
        while (!deferred.isCompleted) idle()
        return deferred.getCompleted()
    }

    @Test
    fun loadsOptionsInConfigOrder() {
        val model = model()
        assertEquals(1, model.state)
        idle()
        assertEquals(0, model.state)
        assertEquals(1 to "price_b", model.result)
    }

    @Test
    fun cachedOptionsShowAtOnce() {
        model()
        idle()
        val model = model()
        assertEquals(0, model.state)
        assertEquals(1 to "price_b", model.result)
    }

    @Test
    fun selectsOnlyTheFourSkus() {
        val model = model()
        idle()
        model.selectSku(3)
        assertEquals(3 to "price_d", model.result)
        assertThrows(IllegalStateException::class.java) { model.selectSku(4) }
    }

    @Test
    fun donationConsumesLeftoversAndLaunchesTheFlow() {
        assertThrows(IllegalStateException::class.java) { drive { model().launchBillingFlow(activity) } }
        BillingClient.paid = true
        BillingClient.newBuilder(app).setListener { _, _ -> }.build()
                .launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(SkuDetails(listing[0])).build())
        BillingClient.paid = false
        val model = model()
        idle()
        drive { model.launchBillingFlow(activity) }
        assertEquals(1, model.state)
        assertEquals(0, BillingClient.owned.size)
    }

    @Test
    fun failedLoadCanBeRetried() {
        BillingClient.listed = mutableListOf()
        val model = model()
        idle()
        assertEquals(2, model.state)
        BillingClient.listed = listing.toMutableList()
        model.retryRefresh()
        idle()
        assertEquals(0, model.state)
        assertThrows(IllegalStateException::class.java) { model.retryRefresh() }
    }

    @Test
    fun clearedModelRefreshesNothing() {
        val store = ViewModelStore()
        val model = ViewModelProvider(store, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T = modelClass.cast(model())
        }).get(DonationViewModel::class.java)
        store.clear()
        model.refreshSkus(model.skuList, false)
        idle()
        assertEquals(1, model.state)
    }

    @Test
    fun nullContextIsRefused() {
        assertThrows(NullPointerException::class.java) { Native.INSTANCE.setContext(null) }
        assertSame(app, Native.context)
    }
}
