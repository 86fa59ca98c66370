package com.example.familytracker.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.familytracker.data.UserPreferences
import com.example.familytracker.network.ApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// Group-leaving and account-deletion actions, which remove rows through the Postgrest
// client and report the outcome.
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = UserPreferences(application)
    private val _uiMessage = MutableStateFlow<String?>(null)
    private val _isLoading = MutableStateFlow(false)
    fun leaveGroup(groupId: Int, onComplete: (Boolean) -> Unit) {
        viewModelScope.launch {
            try {
                // A missing user id ends silently: onComplete is never called.
                val userId = prefs.getUserId() ?: return@launch
                ApiClient.postgrestClient.from("group_members").delete {
                    // Both filters apply, so only this user's membership in this one group is
                    // removed.
                    filter {
                        eq("group_id", groupId)
                        eq("user_id", userId)
                    }
                }
                _uiMessage.value = "Has salido del grupo."
                onComplete(true)
            } catch (e: Exception) {
                Log.e("AppVM", "leaveGroup error: ${e.message}")
                _uiMessage.value = "Error al salir del grupo."
                onComplete(false)
            }
        }
    }

    fun deleteAccount(onComplete: (Boolean) -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // With no stored user id this returns without calling onComplete or setting a
                // message; the finally block still clears the loading flag.
                val userId = prefs.getUserId() ?: return@launch
                // Rows keyed by user_id go before the users row. The three deletes are separate
                // calls, so if a later one throws, earlier deletions remain and onComplete gets
                // false.
                ApiClient.postgrestClient.from("locations").delete {
                    filter {
                        eq("user_id", userId)
                    }
                }

                ApiClient.postgrestClient.from("group_members").delete {
                    filter {
                        eq("user_id", userId)
                    }
                }

                ApiClient.postgrestClient.from("users").delete {
                    filter {
                        eq("id", userId)
                    }
                }
                logout()

                _uiMessage.value = "Cuenta eliminada correctamente."
                onComplete(true)

            } catch (e: Exception) {
                Log.e("AppVM", "deleteAccount error: ${e.message}")
                _uiMessage.value = "Error al eliminar la cuenta."
                onComplete(false)
            } finally {
                _isLoading.value = false
            }
        }
    }
}
