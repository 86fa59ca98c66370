package com.example.familytracker.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.familytracker.network.ApiClient
import com.example.familytracker.network.AuthUser
import com.example.familytracker.network.GroupMemberDetail
import com.example.familytracker.network.GroupMemberRow
import com.example.familytracker.network.LocationRecord
import com.example.familytracker.network.MemberLocation
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    // ── group locations ─────────────────────────────────────────────
    private val _groupMemberLocations = MutableStateFlow<List<MemberLocation>>(emptyList())
    private val _pendingMembers       = MutableStateFlow<List<GroupMemberDetail>>(emptyList())

    /** Fetch approved members + their last known location, and the pending members, via Postgrest. */
    fun loadGroupLocations(groupId: Int) {
        viewModelScope.launch {
            try {
                // 1. Fetch group_members for this group
                val members = ApiClient.postgrestClient
                    .from("group_members")
                    .select { filter { eq("group_id", groupId) } }
                    .decodeList<GroupMemberRow>()

                val approvedIds = members.filter { it.is_approved }.map { it.user_id }
                // An empty id list skips the users query and clears any list left from an earlier
                // load.
                if (approvedIds.isEmpty()) {
                    _groupMemberLocations.value = emptyList()
                } else {
                    // 2. Fetch approved member profiles
                    val users = ApiClient.postgrestClient
                        .from("users")
                        .select(Columns.list("id", "name", "email")) {
                            filter { isIn("id", approvedIds) }
                        }
                        .decodeList<AuthUser>()

                    // 3. Getting latest location per member
                    _groupMemberLocations.value = users.map { user ->
                        val loc = ApiClient.postgrestClient
                            .from("locations")
                            .select {
                                filter { eq("user_id", user.id) }
                                // Newest first with a limit of one keeps only the latest fix; a
                                // member with no rows gets a null location but is still listed.
                                order("recorded_at", Order.DESCENDING)
                                limit(1)
                            }
                            .decodeList<LocationRecord>()
                            .firstOrNull()
                        MemberLocation(user, loc)
                    }
                }

                // 4. Fetch pending members
                val pendingIds = members.filter { !it.is_approved }.map { it.user_id }
                if (pendingIds.isEmpty()) {
                    _pendingMembers.value = emptyList()
                } else {
                    val pUsers = ApiClient.postgrestClient
                        .from("users")
                        .select(Columns.list("id", "name", "email")) {
                            filter { isIn("id", pendingIds) }
                        }
                        .decodeList<AuthUser>()
                    // Every fetched user came from pendingIds, so members holds a row for it and
                    // first() finds a match; the join date comes from that row.
                    _pendingMembers.value = pUsers.map { u ->
                        val m = members.first { it.user_id == u.id }
                        GroupMemberDetail(u.id, u.name, u.email, m.joined_at, 0)
                    }
                }

            } catch (e: Exception) {
                // A failure leaves both flows holding their previous values, or the locations
                // already replaced if only the pending step failed; only the message is logged.
                Log.e("AppVM", "loadGroupLocations: ${e.message}")
            }
        }
    }

}
