package com.example.familytracker.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.familytracker.data.UserPreferences
import com.example.familytracker.network.ApiClient
import com.example.familytracker.network.Group
import com.example.familytracker.network.GroupMemberRow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = UserPreferences(application)

    private val _uiMessage = MutableStateFlow("")
    private val _isLoading = MutableStateFlow(false)

    /**
     * Join a group by family code
     */
    fun joinGroup(code: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // With no stored user id the coroutine ends without setting any message; the
                // finally block still clears the loading flag.
                val userId = prefs.getUserId() ?: return@launch
                // Trimming and upper-casing makes " abc12 " and "ABC12" look up the same code.
                val normalizedCode = code.trim().uppercase()

                val group = ApiClient.postgrestClient
                    .from("groups_table")
                    .select { filter { eq("family_code", normalizedCode) } }
                    .decodeList<Group>()
                    .firstOrNull()

                if (group == null) {
                    _uiMessage.value = "No se encontró ningún grupo con ese código."
                    return@launch
                }

                // Checking for an existing row first means a repeated join request never inserts a
                // second membership; the existing row's approval state is reported instead.
                val existingMembership = ApiClient.postgrestClient
                    .from("group_members")
                    .select { 
                        filter { 
                            eq("group_id", group.id)
                            eq("user_id", userId)
                        }
                    }
                    .decodeList<GroupMemberRow>()
                    .firstOrNull()

                if (existingMembership == null) {
                    val row = buildJsonObject {
                        put("group_id", group.id)
                        put("user_id", userId)
                        // A new membership always starts unapproved, so joining only sends a
                        // request.
                        put("is_approved", false)
                    }
                    ApiClient.postgrestClient
                        .from("group_members")
                        .insert(listOf(row))
                    
                    _uiMessage.value = "Solicitud de unión enviada."
                    loadGroups()
                    onSuccess()
                } else {
                    if (existingMembership.is_approved) {
                        _uiMessage.value = "Ya eres miembro de este grupo."
                    } else {
                        _uiMessage.value = "Ya solicitaste unirte. Esperando aprobación."
                    }
                }
            } catch (e: Exception) {
                Log.e("AppVM", "Join group error: ${e.message}")
                _uiMessage.value = "Error al unirse al grupo"
            } finally {
                _isLoading.value = false
            }
        }
    }
}
