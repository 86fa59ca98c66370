package com.example.familytracker.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.familytracker.network.ApiClient
import com.example.familytracker.network.SubscriptionRecord
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    // State Management
    private val _authState = MutableStateFlow<AuthState>(AuthState.Unauthenticated)

    internal val _uiMessage = MutableStateFlow<String?>(null)

    private val _isLoading = MutableStateFlow(false)

    /**
     * Mock in-app subscription activator for testing Free Tier.
     * Populates subscription for 1 year with status "testing".
     */
    fun activateDeveloperTestSubscription() {
        val auth = _authState.value
        if (auth !is AuthState.Authenticated) {
            _uiMessage.value = "Debes iniciar sesión primero."
            return
        }
        val userId = auth.user.id

        viewModelScope.launch {
            _isLoading.value = true
            try {
                val client = ApiClient.postgrestClient
                val existingList = client.from("subscriptions").select {
                    filter { eq("user_id", userId) }
                }.decodeList<SubscriptionRecord>()

                val cal = Calendar.getInstance()
                cal.add(Calendar.YEAR, 1)
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                val oneYearForwardIso = sdf.format(cal.time)
                val nowIso = sdf.format(Date())

                val values = mapOf<String, Any?>(
                    "user_id" to userId,
                    "status" to "testing",
                    "plan_type" to "free_tier",
                    "start_date" to nowIso,
                    "end_date" to oneYearForwardIso,
                    "google_purchase_token" to "mock_token_${userId}_${System.currentTimeMillis()}",
                    "google_order_id" to "mock_order_${userId}_${System.currentTimeMillis()}"
                )

                if (existingList.isNotEmpty()) {
                    client.from("subscriptions").update(values) {
                        filter { eq("user_id", userId) }
                    }
                } else {
                    client.from("subscriptions").insert(values)
                }

                _uiMessage.value = "Suscripción de prueba activada con éxito (1 año)."
                checkSubscriptionStatus(userId)
            } catch (e: Exception) {
                android.util.Log.e("AppVM", "Failed to activate test subscription: ${e.message}")
                _uiMessage.value = "Error al activar suscripción de prueba."
            } finally {
                _isLoading.value = false
            }
        }
    }

}
