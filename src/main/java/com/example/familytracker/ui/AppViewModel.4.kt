package com.example.familytracker.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.familytracker.data.UserPreferences
import com.example.familytracker.network.ApiClient
import com.example.familytracker.network.Group
import com.example.familytracker.network.GroupMemberRow
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(
    application: Application,
    private val prefs: UserPreferences
) : AndroidViewModel(application) {

    private val _groups        = MutableStateFlow<List<Group>>(emptyList())
    private val _pendingGroups = MutableStateFlow<List<Group>>(emptyList())

    // Reads the user's memberships, then loads the approved and pending groups and publishes them.
    fun loadGroups() {
        viewModelScope.launch {
            try {
                // Without a stored user id, the coroutine ends without a request, and both lists
                // keep their previous values.
                val userId = prefs.getUserId() ?: return@launch

                val memberRows = ApiClient.postgrestClient
                    .from("group_members")
                    .select(Columns.ALL) { filter { eq("user_id", userId) } }
                    .decodeList<GroupMemberRow>()

                // Fetch approved groups
                val approvedIds = memberRows.filter { it.is_approved }.map { it.group_id }
                // With no approved memberships, no groups request is sent and the list is cleared
                // instead.
                if (approvedIds.isEmpty()) {
                    _groups.value = emptyList()
                } else {
                    _groups.value = ApiClient.postgrestClient
                        .from("groups_table")
                        .select(Columns.ALL) { filter { isIn("id", approvedIds) } }
                        .decodeList()
                }

                // Fetch pending join‑request groups
                val pendingIds = memberRows.filter { !it.is_approved }.map { it.group_id }
                // Same rule for pending requests: no ids means no request and an empty list.
                if (pendingIds.isEmpty()) {
                    _pendingGroups.value = emptyList()
                } else {
                    _pendingGroups.value = ApiClient.postgrestClient
                        .from("groups_table")
                        .select(Columns.ALL) { filter { isIn("id", pendingIds) } }
                        .decodeList()
                }
            } catch (e: Exception) {
                // Failures are only logged. A list written before the failing step keeps its new
                // value, so approved groups can be current while pending groups are stale.
                Log.e("AppVM", "loadGroups: ${e.message}")
            }
        }
    }

}
