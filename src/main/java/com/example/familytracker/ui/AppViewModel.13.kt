package com.example.familytracker.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.familytracker.network.ApiClient
import com.example.familytracker.network.PromoCodeRecord
import com.example.familytracker.network.SubscriptionRecord
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val _authState = MutableStateFlow<AuthState>(AuthState.Loading)
    private val _uiMessage = MutableStateFlow<String?>(null)
    private val _isLoading = MutableStateFlow(false)

    /**
     * Redeem a promo code
     */
    fun redeemPromoCode(code: String, onSuccess: () -> Unit) {
        val currentState = _authState.value
        if (currentState !is AuthState.Authenticated) {
            _uiMessage.value = "Debes iniciar sesión primero."
            return
        }

        val userId = currentState.user.id
        val cleanCode = code.trim().uppercase()
        if (cleanCode.isEmpty()) {
            _uiMessage.value = "Por favor ingresa un código."
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            try {
                // 1. Fetch promo code record
                val records = ApiClient.postgrestClient.from("promo_codes")
                    .select {
                        filter {
                            eq("code", cleanCode)
                            eq("is_used", false)
                        }
                    }
                    .decodeList<PromoCodeRecord>()

                val promo = records.firstOrNull()
                if (promo == null) {
                    _uiMessage.value = "Código inválido o ya utilizado."
                    return@launch
                }

                // 2. Mark as used
                val nowStr = run {
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                    sdf.format(Date())
                }
                val updatePromoPayload = mapOf(
                    "is_used" to true,
                    "used_by_user_id" to userId,
                    "used_at" to nowStr
                )
                ApiClient.postgrestClient.from("promo_codes").update(updatePromoPayload) {
                    filter { eq("id", promo.id) }
                }

                // 3. Generate new Subscription
                val calendar = Calendar.getInstance()
                calendar.add(Calendar.DAY_OF_YEAR, promo.duration_days)
                val endDateStr = run {
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                    sdf.format(calendar.time)
                }

                val subPayload = mapOf(
                    "user_id" to userId,
                    "status" to "active",
                    "plan_type" to promo.plan_type,
                    "start_date" to nowStr,
                    "end_date" to endDateStr,
                    "google_purchase_token" to "promo_${cleanCode}_${userId}_${System.currentTimeMillis()}",
                    "google_order_id" to "promo_${cleanCode}_${userId}_${System.currentTimeMillis()}"
                )

                // Update the user's existing subscription, or insert one if none exists
                val existingLogs = ApiClient.postgrestClient.from("subscriptions")
                    .select {
                        filter { eq("user_id", userId) }
                    }
                    .decodeList<SubscriptionRecord>()

                if (existingLogs.isNotEmpty()) {
                    ApiClient.postgrestClient.from("subscriptions").update(subPayload) {
                        filter { eq("user_id", userId) }
                    }
                } else {
                    ApiClient.postgrestClient.from("subscriptions").insert(subPayload)
                }

                _uiMessage.value = "Código redimido: Plan ${if (promo.plan_type == "yearly") "Anual" else "Mensual"}"
                checkSubscriptionStatus(userId)
                onSuccess()
            } catch (e: Exception) {
                Log.e("AppVM", "Failed to redeem promo code: ${e.message}")
                _uiMessage.value = "Error al procesar el código promocional."
            } finally {
                _isLoading.value = false
            }
        }
    }

}
