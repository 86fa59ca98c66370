/*
 * Records a Google Play purchase as the user's subscription row on the backend. It takes the start
 * from the purchase time, puts the end one year or one month after the current time, and writes
 * both as UTC strings. It then updates the user's existing row or inserts a new one, posts a
 * success message and rereads the status. Any exception is logged and replaced by an error
 * message.
 */
package com.example.familytracker.ui

import com.android.billingclient.api.Purchase
import com.example.familytracker.network.ApiClient
import com.example.familytracker.network.SubscriptionRecord
import java.util.Calendar
import java.util.TimeZone

internal suspend fun AppViewModel.registerGooglePlaySubscription(planType: String, purchase: Purchase, userId: Int) {
        try {
            // Calculate expected dates
            val cal = Calendar.getInstance()
            // Any planType other than "yearly" gets one month, counted from now rather than from
            // purchaseTime.
            if (planType == "yearly") cal.add(Calendar.YEAR, 1) else cal.add(Calendar.MONTH, 1)
            // The literal 'Z' suffix is only accurate because the formatter's zone is forced to
            // UTC.
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
            val endDateStr = sdf.format(cal.time)
            val startDateStr = sdf.format(java.util.Date(purchase.purchaseTime))

            // Check if user already has a subscription
            val existing = ApiClient.postgrestClient.from("subscriptions")
                .select { filter { eq("user_id", userId) } }
                .decodeList<SubscriptionRecord>()

            val subMap = mapOf(
                "user_id" to userId,
                "status" to "active",
                "plan_type" to planType,
                "start_date" to startDateStr,
                "end_date" to endDateStr,
                "google_purchase_token" to purchase.purchaseToken,
                "google_order_id" to purchase.orderId
            )

            // Updating every row matching user_id replaces the earlier token and dates instead of
            // adding a second row for the user.
            if (existing.isNotEmpty()) {
                ApiClient.postgrestClient.from("subscriptions").update(subMap) { filter { eq("user_id", userId) } }
            } else {
                ApiClient.postgrestClient.from("subscriptions").insert(subMap)
            }
            _uiMessage.value = "Suscripción adquirida con éxito."

            // Re-read status from DB
            checkSubscriptionStatus(userId)

        } catch (e: Exception) {
            android.util.Log.e("AppVM", "Failed to register GP subscription: ${e.message}")
            _uiMessage.value = "Error al registrar la suscripción en el servidor."
        }
    }
