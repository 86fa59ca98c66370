package com.example.familytracker.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.familytracker.data.UserPreferences
import com.example.familytracker.network.ApiClient
import com.example.familytracker.network.SubscriptionRecord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = UserPreferences(application)

    fun setGpsEnabled(enabled: Boolean) {
        viewModelScope.launch {
            prefs.setGpsEnabled(enabled)
        }
    }

    // Auth
    private val _authState = MutableStateFlow<AuthState>(AuthState.Loading)
    // Subscription status
    private val _subscriptionActive = MutableStateFlow(false)
    private val _subscriptionRecord = MutableStateFlow<SubscriptionRecord?>(null)
    // Group access restriction: true if account is >1 day old and NOT subscribed
    private val _isGroupAccessRestricted = MutableStateFlow(false)

    fun checkSubscriptionStatus(userId: Int) {
        viewModelScope.launch {
            try {
                val result = ApiClient.postgrestClient.from("subscriptions")
                    .select { filter { eq("user_id", userId) } }
                val subs = result.decodeList<SubscriptionRecord>()
                val now = java.util.Date()
                val activeSub = subs.firstOrNull { s ->
                    (s.status == "active" || s.status == "trialing" || s.status == "testing") && try {
                        // Database end_date might be in various formats. Use a more flexible parser.
                        val cleanDate = s.end_date.replace("Z", "").split("+")[0].split(".")[0]
                        val format = if (cleanDate.contains("T")) "yyyy-MM-dd'T'HH:mm:ss" else "yyyy-MM-dd HH:mm:ss"
                        val sdf = java.text.SimpleDateFormat(format, java.util.Locale.getDefault())
                        // An unparseable end date counts as still valid
                        val endDate = sdf.parse(cleanDate)
                        endDate == null || endDate.after(now)
                    } catch (e: Exception) { true }
                }
                _subscriptionRecord.value = activeSub
                _subscriptionActive.value = activeSub != null
                
                updateGroupAccessRestriction()
            } catch (e: Exception) {
                android.util.Log.e("AppVM", "Failed to check subscription status: ${e.message}")
            }
        }
    }

    fun updateGroupAccessRestriction() {
        val user = (_authState.value as? AuthState.Authenticated)?.user ?: run {
            _isGroupAccessRestricted.value = false
            return
        }
        val isSubscribed = _subscriptionActive.value
        if (isSubscribed) {
            _isGroupAccessRestricted.value = false
            return
        }

        val createdAtStr = user.created_at ?: run {
            _isGroupAccessRestricted.value = false
            return
        }

        try {
            // Supabase timestamps: "2024-01-01T12:00:00.000000+00:00" or "2024-01-01T12:00:00Z"
            // We'll use a simple parser that handles ISO formats
            val cleanDate = createdAtStr.replace("Z", "").split("+")[0].split(".")[0].replace("T", " ")
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
            sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
            val createdDate = sdf.parse(cleanDate) ?: run {
                _isGroupAccessRestricted.value = false
                return
            }
            val oneDayMs = 24 * 60 * 60 * 1000L
            val now = java.util.Date()
            _isGroupAccessRestricted.value = now.time - createdDate.time > oneDayMs
        } catch (e: Exception) {
            android.util.Log.e("AppVM", "Failed to parse created_at: ${e.message}")
            _isGroupAccessRestricted.value = false
        }
    }

}
