package com.example.familytracker.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.Purchase
import com.example.familytracker.data.UserPreferences
import com.example.familytracker.network.ApiClient
import com.example.familytracker.network.AuthUser
import com.example.familytracker.network.UserDbRecord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.mindrot.jbcrypt.BCrypt
import java.util.UUID

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = UserPreferences(application)

    // Auth session
    private val _authState = MutableStateFlow<AuthState>(AuthState.NotInitialized)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    // Visibility of the Auth UI overlay
    val loading = MutableStateFlow(false)

    // Generic errors and global messages
    val _uiMessage = MutableStateFlow<String?>(null)
    private val _isLoading = MutableStateFlow(false)

    // Subscription status
    val isSubscribed = MutableStateFlow(false)

    init {
        // Always start unauthenticated to ensure Login screen is displayed,
        // even if CredentialManager won't trigger automatically or Session is persisted.
        _authState.value = AuthState.Unauthenticated
        checkPersistentSession()
    }

    private fun checkPersistentSession() {
        if (prefs.isLoggedIn()) {
            val userId = prefs.userId
            val name = prefs.userName
            val email = prefs.userEmail
            if (userId != -1) {
                _authState.value = AuthState.Authenticated(
                    AuthUser(id = userId, name = name ?: "", email = email ?: "")
                )
                checkSubscriptionStatus(userId)
                unlockUi()
            }
        }
    }

    // Authentication Flows
    fun login(email: String, pass: String) {
    }

    fun registerGooglePlaySubscription(purchase: Purchase, planType: String) {
        val userId = (_authState.value as? AuthState.Authenticated)?.user?.id ?: run {
            return
        }

        viewModelScope.launch {
            submitGooglePlaySubscription(planType, purchase, userId)
        }
    }

    fun loginWithGoogle(email: String, name: String) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val cleanEmail = email.trim().lowercase()
                // Check if user exists
                val result = ApiClient.postgrestClient.from("users")
                    .select { filter { eq("email", cleanEmail) } }
                var user = result.decodeList<UserDbRecord>().firstOrNull()

                // If not exists, create user
                if (user == null) {
                    val dummyHash = BCrypt.hashpw("GOOGLE_OAUTH_USER_NO_PASSWORD_${UUID.randomUUID()}", BCrypt.gensalt(10))
                    val insertResult = ApiClient.postgrestClient.from("users")
                        .insert(mapOf(
                            "name" to name.trim(),
                            "email" to cleanEmail,
                            "password_hash" to dummyHash
                        )) { select() }
                    user = insertResult.decodeList<UserDbRecord>().first()
                }

                val authUser = AuthUser(id = user.id, name = user.name, email = user.email, createdAt = user.created_at)
                prefs.saveAuthData(user.email, user.id, user.name, user.email)
                _authState.value = AuthState.Authenticated(authUser)
                checkSubscriptionStatus(user.id)
                unlockUi()

            } catch (e: Exception) {
                Log.e("AppVM", "Google login failed: ${e.message}")
                _uiMessage.value = "Error al iniciar sesión con Google."
                _authState.value = AuthState.Error("Error al iniciar sesión con Google.")
            } finally {
                _isLoading.value = false
            }
        }
    }

}
