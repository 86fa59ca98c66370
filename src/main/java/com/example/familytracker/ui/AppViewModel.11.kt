package com.example.familytracker.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.familytracker.data.UserPreferences
import com.example.familytracker.network.ApiClient
import com.example.familytracker.network.LocationRecord
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AppViewModel(application: Application) : AndroidViewModel(application) {

    // ── Preferences ────────────────────────────────────────────────────────────
    private val prefs = UserPreferences(application)

    // ── Private mutable flows ──────────────────────────────────────────────────
    private val _myLocations =
        MutableStateFlow<List<LocationRecord>>(emptyList())
    private val _uiMessage   = MutableStateFlow<String?>(null)

    fun approveMember(groupId: Int, userId: Int) {
        viewModelScope.launch {
            try {
                val updatePayload = buildJsonObject {
                    put("is_approved", true)
                }
                ApiClient.postgrestClient.from("group_members").update(updatePayload) {
                    filter {
                        // Both filters together match only this one membership. Dropping group_id
                        // would touch the user's rows in every group.
                        eq("group_id", groupId)
                        eq("user_id", userId)
                    }
                }
                _uiMessage.value = "Miembro aprobado."
                // The reload runs only after the update succeeds, so a failure leaves the shown
                // locations unchanged.
                loadGroupLocations(groupId)
            } catch (e: Exception) {
                Log.e("AppVM", "approveMember error: ${e.message}")
                _uiMessage.value = "Error al aprobar miembro."
            }
        }
    }

    fun rejectMember(groupId: Int, userId: Int) {
        viewModelScope.launch {
            try {
                ApiClient.postgrestClient.from("group_members").delete {
                    filter {
                        eq("group_id", groupId)
                        eq("user_id", userId)
                    }
                }
                _uiMessage.value = "Solicitud rechazada."
                loadGroupLocations(groupId)
            } catch (e: Exception) {
                Log.e("AppVM", "rejectMember error: ${e.message}")
                _uiMessage.value = "Error al rechazar miembro."
            }
        }
    }

    fun loadMyLocations() {
        viewModelScope.launch {
            try {
                // With no stored user id, nothing is queried and the previous list stays as it is.
                val userId = prefs.getUserId() ?: return@launch
                val calendar = java.util.Calendar.getInstance()
                calendar.add(java.util.Calendar.DAY_OF_YEAR, -7)
                // The literal 'Z' is only correct because line 73 sets the formatter to UTC.
                // Without it, local time would be sent labelled as UTC and shift the window.
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.getDefault())
                sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
                val sevenDaysAgoStr = sdf.format(calendar.time)

                val result = ApiClient.postgrestClient.from("locations")
                    .select {
                        filter {
                            eq("user_id", userId)
                            gte("recorded_at", sevenDaysAgoStr)
                        }
                        order("recorded_at", Order.DESCENDING)
                        // Newest first with a 1500-row cap, so if the week holds more points, the
                        // oldest ones are dropped.
                        limit(1500)
                    }
                    .decodeList<LocationRecord>()
                _myLocations.value = result
            } catch (e: Exception) {
                // On failure the old list is kept and no UI message is set.
                Log.e("AppVM", "loadMyLocations: ${e.message}")
            }
        }
    }

    fun saveServerUrl(url: String) {
        viewModelScope.launch {
            prefs.saveServerUrl(url)
            _uiMessage.value = "Configuración local deshabilitada. Conectado a Supabase."
        }
    }
}
