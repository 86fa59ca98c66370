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
import com.example.familytracker.network.UserDbRecord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.mindrot.jbcrypt.BCrypt

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = UserPreferences(application)

    private val _authState = MutableStateFlow<AuthState>(AuthState.Unauthenticated)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    private val _groups = MutableStateFlow<List<Group>>(emptyList())
    val groups: StateFlow<List<Group>> = _groups.asStateFlow()

    private val _myLocations = MutableStateFlow<List<LocationRecord>>(emptyList())
    val myLocations: StateFlow<List<LocationRecord>> = _myLocations.asStateFlow()

    private val _groupMemberLocations = MutableStateFlow<List<MemberLocation>>(emptyList())
    val groupMemberLocations: StateFlow<List<MemberLocation>> = _groupMemberLocations.asStateFlow()

    internal val _uiMessage = MutableStateFlow<String>("")
    val uiMessage: StateFlow<String> = _uiMessage.asStateFlow()

    private val _isLoading = MutableStateFlow<Boolean>(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _pendingGroups = MutableStateFlow<List<Group>>(emptyList())
    val pendingGroups: StateFlow<List<Group>> = _pendingGroups.asStateFlow()

    private val _pendingMembers = MutableStateFlow<List<GroupMemberDetail>>(emptyList())
    val pendingMembers: StateFlow<List<GroupMemberDetail>> = _pendingMembers.asStateFlow()

    private val _invitedUsersNames = MutableStateFlow<Map<Int, String>>(emptyMap())
    val invitedUsersNames: StateFlow<Map<Int, String>> = _invitedUsersNames.asStateFlow()

    fun register(name: String, email: String, password: String) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // Check if email already exists
                val normalizedEmail = email.trim().lowercase()
                val existing = ApiClient.postgrestClient
                    .from("users")
                    .select { filter { eq("email", normalizedEmail) } }
                    .decodeList<UserDbRecord>()
                    .firstOrNull()

                if (existing != null) {
                    _uiMessage.value = "El correo electrónico ya está registrado."
                    return@launch
                }

                val salt = BCrypt.gensalt(10)
                val hashed = BCrypt.hashpw(password, salt)

                val newUser = mapOf(
                    "name" to name.trim(),
                    "email" to normalizedEmail,
                    "password_hash" to hashed
                )

                val response = ApiClient.postgrestClient
                    .from("users")
                    .insert(listOf(newUser)) { select() }
                    .decodeList<UserDbRecord>()
                    .first()

                val userObj = AuthUser(response.id, response.name, response.email, response.created_at)
                prefs.saveAuthData(response.email, response.id, response.name, response.email)
                _authState.value = AuthState.Authenticated(userObj)
                checkSubscriptionStatus(response.id)
                unlockUi()
            } catch (e: Exception) {
                Log.e("AppVM", "Register failed: ${e.message}")
                _uiMessage.value = "Error al crear la cuenta en Supabase."
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            prefs.clearAuth()
            prefs.setGpsEnabled(false)
            _authState.value = AuthState.Unauthenticated
            _groups.value = emptyList()
            _pendingGroups.value = emptyList()
            _myLocations.value = emptyList()
            _groupMemberLocations.value = emptyList()
            _pendingMembers.value = emptyList()
        }
    }

}
