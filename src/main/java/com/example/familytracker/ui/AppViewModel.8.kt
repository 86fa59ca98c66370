package com.example.familytracker.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.familytracker.network.ApiClient
import com.example.familytracker.network.GroupMemberRow
import com.example.familytracker.network.LocationRecord
import io.github.jan.supabase.postgrest.query.Order
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val _groupHistoryLocations = MutableStateFlow<Map<Int, List<LocationRecord>>>(emptyMap())


    // Loads the last seven days of locations for the approved members of a group, keyed by user id.
    fun loadGroupHistory(groupId: Int) {
        viewModelScope.launch {
            try {
                val members = ApiClient.postgrestClient.from("group_members")
                    .select { filter { eq("group_id", groupId) } }
                    .decodeList<GroupMemberRow>()
                val approvedIds = members.filter { it.is_approved }.map { it.user_id }
                if (approvedIds.isEmpty()) {
                    // With no approved members the map is cleared and the locations query is
                    // skipped.
                    _groupHistoryLocations.value = emptyMap()
                    return@launch
                }
                val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -7) }
                // Formatting in UTC makes the cutoff the instant seven days ago rather than a
                // local wall-clock time; 12:00 on the 10th gives 12:00 on the 3rd.
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
                val weekAgo = sdf.format(cal.time)
                val allLocs = ApiClient.postgrestClient.from("locations")
                    .select {
                        filter {
                            isIn("user_id", approvedIds)
                            gte("recorded_at", weekAgo)
                        }
                        // Descending order survives groupBy, so each user's list comes out newest
                        // first.
                        order("recorded_at", Order.DESCENDING)
                    }
                    .decodeList<LocationRecord>()
                // Users with no locations in the window get no key.
                _groupHistoryLocations.value = allLocs.groupBy { it.user_id }
            } catch (e: Exception) {
                // On failure the previous map is left unchanged.
                Log.e("AppVM", "loadGroupHistory error: ${e.message}")
            }
        }
    }

}
