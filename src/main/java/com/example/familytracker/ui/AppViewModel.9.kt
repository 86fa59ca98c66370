package com.example.familytracker.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.familytracker.network.ApiClient
import com.example.familytracker.network.GroupMemberRow
import com.example.familytracker.network.LocationRecord
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    // --- Custom date history state ---
    private val _customDateHistoryLocations = MutableStateFlow<Map<Int, List<LocationRecord>>>(emptyMap())

    // --- General messages ---
    private val _uiMessage = MutableStateFlow("")
    // Actions

    fun loadGroupHistoryForDate(groupId: Int, dateStr: String) {
        // The work is cancelled if the ViewModel is cleared before it finishes.
        viewModelScope.launch {
            try {
                // Get the group's members, then keep the approved ones
                val memberRows = ApiClient.postgrestClient.from("group_members")
                    .select(Columns.ALL) {
                        filter {
                            eq("group_id", groupId)
                        }
                    }
                    .decodeList<GroupMemberRow>()
                val approvedIds = memberRows.filter { it.is_approved }.map { it.user_id }
                // Returning early clears any earlier day's result and never sends an empty list to
                // isIn.
                if (approvedIds.isEmpty()) {
                    _customDateHistoryLocations.value = emptyMap()
                    return@launch
                }
                // Both bounds are inclusive, so the query covers the whole calendar day named by
                // dateStr.
                val startDate = "$dateStr 00:00:00"
                val endDate = "$dateStr 23:59:59"

                val allLocations = ApiClient.postgrestClient.from("locations")
                    .select(Columns.ALL) {
                        filter {
                            isIn("user_id", approvedIds)
                            gte("recorded_at", startDate)
                            lte("recorded_at", endDate)
                        }
                        order("recorded_at", Order.DESCENDING)
                    }
                    .decodeList<LocationRecord>()
                // groupBy keeps the newest-first order within each user's list; approved users
                // with no rows that day get no key at all.
                _customDateHistoryLocations.value = allLocations.groupBy { it.user_id }
            } catch (e: Exception) {
                // On failure the map keeps its previous value and no message is shown.
                Log.e("AppVM", "loadGroupHistoryForDate error: ${e.message}")
            }
        }
    }

    fun kickMember(groupId: Int, memberUserId: Int) {
        viewModelScope.launch {
            try {
                ApiClient.postgrestClient.from("group_members")
                    .delete {
                        filter {
                            eq("group_id", groupId)
                            eq("user_id", memberUserId)
                        }
                    }
                _uiMessage.value = "Miembro eliminado del grupo."
                // Reload history and live locations for this group
                loadGroupLocations(groupId)
                // The reloads run only after the delete returns without throwing.
                loadGroupHistory(groupId)
            } catch (e: Exception) {
                Log.e("AppVM", "kickMember error: ${e.message}")
                _uiMessage.value = "Error al eliminar miembro."
            }
        }
    }

}
