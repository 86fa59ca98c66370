package com.example.familytracker.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.familytracker.data.UserPreferences
import com.example.familytracker.network.ApiClient
import com.example.familytracker.network.Group
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = UserPreferences(application)

    // Track if the user has changed their activity status manually
    private val _activityStatusOverride = MutableStateFlow<String?>(null)

    private val _uiMessage = MutableStateFlow<String?>(null)

    private val _isLoading = MutableStateFlow(false)

    private val _currentGroupId = MutableStateFlow<String?>(null)

    // Group creation/joining
    fun createGroup(name: String, code: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // Without a stored user id this returns quietly: no message is set and onSuccess
                // is not called, but finally still clears loading.
                val userId = prefs.getUserId() ?: return@launch
                // Normalized once so the lookup and the insert use the same value; " ab1 " and
                // "AB1" both become "AB1".
                val formattedCode = code.trim().uppercase()

                // 1. Check Uniqueness
                val existing = ApiClient.postgrestClient.from("groups_table").select {
                    filter { eq("family_code", formattedCode) }
                }.decodeList<Group>()

                if (existing.isNotEmpty()) {
                    _uiMessage.value = "El código familiar ya está en uso."
                    return@launch
                }

                // 2. Create Group
                val groupInsert = buildJsonObject {
                    put("name", name.trim())
                    put("family_code", formattedCode)
                    put("owner_id", userId)
                }

                // select() makes the insert return the created row, so its id is available for the
                // membership row.
                val newGroups = ApiClient.postgrestClient.from("groups_table")
                    .insert(groupInsert) { select() }
                    .decodeList<Group>()

                // Throws when nothing came back, which is reported as a creation error
                val newGroup = newGroups.first()

                // 3. Join Group (Explicitly adding owner as member)
                val memberInsert = buildJsonObject {
                    put("group_id", newGroup.id)
                    put("user_id", userId)
                    put("is_approved", true)
                }

                // If this insert throws, the catch reports a creation error.
                ApiClient.postgrestClient.from("group_members").insert(memberInsert)

                _uiMessage.value = "¡Grupo '$name' creado!"
                loadGroups() // Refresh list
                onSuccess()
            } catch (e: Exception) {
                Log.e("AppVM", "Create group error: ${e.message}")
                _uiMessage.value = "Error al crear el grupo"
            } finally {
                // Runs on every exit, including the early returns above and caught errors.
                _isLoading.value = false
            }
        }
    }

}
