package com.sydafen.eltavan.support.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

class BillingException(val responseCode: Int, message: String) : Exception(message)

/**
 * Starts the connection and returns once setup answers OK. Throws BillingException on any other
 * answer, or on a disconnect before setup ends; only the first answer counts.
 */
suspend fun BillingClient.awaitConnection() = suspendCancellableCoroutine<Unit> { continuation ->
    startConnection(object : BillingClientStateListener {
        override fun onBillingSetupFinished(responseCode: Int) {
            if (!continuation.isActive) return
            if (responseCode == BillingClient.BillingResponse.OK) {
                continuation.resume(Unit)
            } else {
                continuation.resumeWithException(BillingException(responseCode, "Billing setup failed"))
            }
        }

        override fun onBillingServiceDisconnected() {
            if (continuation.isActive) {
                continuation.resumeWithException(BillingException(BillingClient.BillingResponse.SERVICE_DISCONNECTED, "Billing service disconnected"))
            }
        }
    })
}
