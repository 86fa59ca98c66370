package com.example.familytracker.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.familytracker.data.UserPreferences
import com.example.familytracker.network.ApiClient
import com.example.familytracker.network.AuthUser
import com.example.familytracker.network.Group
import com.example.familytracker.network.GroupMemberDetail
import com.example.familytracker.network.LocationRecord
import com.example.familytracker.network.MemberLocation
import com.example.familytracker.network.SubscriptionRecord
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = UserPreferences(application)

    // ── State ──────────────────────────────────────────────────────────────

    private val _authState = MutableStateFlow<AuthState>(AuthState.Loading)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    val authToken: Flow<String?> = prefs.authToken

    val gpsEnabled: Flow<Boolean> = prefs.gpsEnabled

    private val _subscriptionActive = MutableStateFlow(false)
    val subscriptionActive: StateFlow<Boolean> = _subscriptionActive.asStateFlow()

    private val _subscriptionRecord = MutableStateFlow<SubscriptionRecord?>(null)
    val subscriptionRecord: StateFlow<SubscriptionRecord?> = _subscriptionRecord.asStateFlow()

    private val _isGroupAccessRestricted = MutableStateFlow(false)
    val isGroupAccessRestricted: StateFlow<Boolean> = _isGroupAccessRestricted.asStateFlow()

    // Groups
    private val _groups = MutableStateFlow<List<Group>>(emptyList())
    val groups: StateFlow<List<Group>> = _groups.asStateFlow()

    // Member Locations
    private val _groupMemberLocations = MutableStateFlow<List<MemberLocation>>(emptyList())
    val groupMemberLocations: StateFlow<List<MemberLocation>> = _groupMemberLocations.asStateFlow()

    private val _groupHistoryLocations = MutableStateFlow<Map<Int, List<LocationRecord>>>(emptyMap())
    val groupHistoryLocations: StateFlow<Map<Int, List<LocationRecord>>> = _groupHistoryLocations.asStateFlow()

    private val _customDateHistoryLocations = MutableStateFlow<Map<Int, List<LocationRecord>>>(emptyMap())
    val customDateHistoryLocations: StateFlow<Map<Int, List<LocationRecord>>> = _customDateHistoryLocations.asStateFlow()

    // My Locations
    private val _myLocations = MutableStateFlow<List<LocationRecord>>(emptyList())
    val myLocations: StateFlow<List<LocationRecord>> = _myLocations.asStateFlow()

    // UI Messages
    internal val _uiMessage = MutableStateFlow<String?>(null)
    val uiMessage: StateFlow<String?> = _uiMessage.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    val serverUrl: Flow<String?> = prefs.serverUrl

    private val _needsUpdate = MutableStateFlow(false)
    val needsUpdate: StateFlow<Boolean> = _needsUpdate.asStateFlow()

    // ── Auto-lock & Inactivity ──────────────────────────────────────────────

    // The UI locks itself after 10 minutes without interaction while authenticated.
    private val _uiLocked = MutableStateFlow(false)
    val uiLocked: StateFlow<Boolean> = _uiLocked.asStateFlow()

    /**
     * The clock starts at construction, so the first lock cannot come sooner than 10 minutes after
     * the ViewModel is created.
     */
    private var lastInteractionTime = System.currentTimeMillis()

    /**
     * Properties declared below this block are initialized after it runs, so code reached
     * synchronously from these calls must not touch _pendingGroups or _pendingMembers.
     */
    init {
        checkAppUpdate()
        checkAuth()
        startInactivityChecker()
    }

    private val _pendingGroups = MutableStateFlow<List<Group>>(emptyList())
    val pendingGroups: StateFlow<List<Group>> = _pendingGroups.asStateFlow()

    private val _pendingMembers = MutableStateFlow<List<GroupMemberDetail>>(emptyList())
    val pendingMembers: StateFlow<List<GroupMemberDetail>> = _pendingMembers.asStateFlow()

    fun updateLastInteractionTime() {
        lastInteractionTime = System.currentTimeMillis()
    }

    fun lockUi() {
        _uiLocked.value = true
    }

    fun unlockUi() {
        _uiLocked.value = false
        // Resetting the clock here keeps the next checker tick from locking again straight after
        // an unlock.
        lastInteractionTime = System.currentTimeMillis()
    }

    private fun startInactivityChecker() {
        viewModelScope.launch {
            while (true) {
                // The check runs every 10 s, so the lock fires between 10:00 and about 10:10 after
                // the last interaction. The loop ends only when viewModelScope is cancelled.
                delay(10_000)
                // The UI never locks while signed out, and an already locked UI is left alone.
                if (_authState.value is AuthState.Authenticated && !_uiLocked.value) {
                    // The threshold is 10 * 60 * 1000 = 600,000 ms (10 minutes). The Long suffix
                    // keeps the comparison in Long arithmetic against the millisecond clock.
                    if (System.currentTimeMillis() - lastInteractionTime > 10 * 60 * 1000L) {
                        lockUi()
                    }
                }
            }
        }
    }

    // ── Auth ───────────────────────────────────────────────────────────────

    private fun checkAuth() {
        viewModelScope.launch {
            try {
                val token = prefs.getToken()
                val userId = prefs.getUserId()
                // If either stored value is missing, the user is signed out without any network
                // request.
                if (token == null || userId == null) {
                    _authState.value = AuthState.Unauthenticated
                    return@launch
                }
                // Fetch the current user record by the stored id
                val user = ApiClient.postgrestClient.from("users")
                    .select(columns = Columns.list("id", "name", "email", "created_at")) {
                        filter { eq("id", userId) }
                    }
                    .decodeList<AuthUser>()
                    .firstOrNull()

                // An empty result means no row matches the stored id. That is treated as signed
                // out, not as a failure.
                if (user != null) {
                    _authState.value = AuthState.Authenticated(user)
                    // The subscription check starts only after the state is Authenticated, in both
                    // the online and cached paths.
                    checkSubscriptionStatus(user.id)
                } else {
                    _authState.value = AuthState.Unauthenticated
                }
            } catch (e: Exception) {
                Log.e("AppVM", "Auth check failed: ${e.message}")
                
                // If the fetch fails (e.g. offline), fall back to the cached user data
                val token = prefs.getToken()
                val userId = prefs.getUserId()
                val cachedName = prefs.getUserName()
                val cachedEmail = prefs.getUserEmail()
                
                // The cached path needs all four stored values. If any one is null, the user is
                // signed out even when the fetch failed only because the device is offline.
                if (token != null && userId != null && cachedName != null && cachedEmail != null) {
                    Log.i("AppVM", "Using cached user data for offline/error authentication")
                    val fallbackUser = AuthUser(userId, cachedName, cachedEmail)
                    _authState.value = AuthState.Authenticated(fallbackUser)
                    checkSubscriptionStatus(userId)
                } else {
                    _authState.value = AuthState.Unauthenticated
                }
            }
        }
    }

}
