package com.example.familytracker.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Holds the app update check, which fetches the remote minimum version code and
 * flags a forced update, and the clearing of the UI message.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val _uiMessage = MutableStateFlow<String?>(null)
    private val _needsUpdate = MutableStateFlow(false)

    fun checkAppUpdate() {
        // readText blocks on the network, so the work runs on the IO dispatcher.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val url = java.net.URL("https://updates.example/version.json")
                val jsonText = url.readText()
                val jsonElement = kotlinx.serialization.json.Json.parseToJsonElement(jsonText)
                val jsonObject = jsonElement.jsonObject
                // A missing field counts as minimum version code 1
                val minRequired = jsonObject["minRequiredVersionCode"]?.jsonPrimitive?.int ?: 1
                
                // The update is flagged only when the remote minimum is strictly greater than this
                // value: a remote 4 flags it, a remote 3 does not.
                val currentLocalVersionCode = 3
                if (minRequired > currentLocalVersionCode) {
                    // This method only ever sets the flag to true, so a later passing check does
                    // not clear it.
                    _needsUpdate.value = true
                    android.util.Log.i("AppVM", "Forced update required: remote minRequired=$minRequired, local=$currentLocalVersionCode")
                } else {
                    android.util.Log.i("AppVM", "Update check passed: remote minRequired=$minRequired, local=$currentLocalVersionCode")
                }
            } catch (e: Exception) {
                // Network, non-object JSON or non-integer field errors land here and leave the
                // flag unchanged.
                android.util.Log.e("AppVM", "Failed to check update: ${e.message}")
            }
        }
    }

    fun clearMessage() {
        _uiMessage.value = null
    }
}
