/*
 * Stores and reads the signed-in user's session, the server address and a GPS switch in a
 * preferences DataStore reached through context.dataStore. The Flow properties emit again on each
 * change, while the suspend getters read a single snapshot. Each edit block is applied as one
 * atomic update, so readers never see a half-written set of keys.
 */
package com.example.familytracker.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class UserPreferences(private val context: Context) {

    val authToken: Flow<String?> = context.dataStore.data.map { it[PrefsKeys.AUTH_TOKEN] }
    val userId: Flow<Int?> = context.dataStore.data.map { it[PrefsKeys.USER_ID] }
    val userName: Flow<String?> = context.dataStore.data.map { it[PrefsKeys.USER_NAME] }
    val userEmail: Flow<String?> = context.dataStore.data.map { it[PrefsKeys.USER_EMAIL] }
    val serverUrl: Flow<String?> = context.dataStore.data.map { it[PrefsKeys.SERVER_URL] }
    /**
     * A missing key reads as false, so GPS stays off until setGpsEnabled(true) is called.
     */
    val gpsEnabled: Flow<Boolean> = context.dataStore.data.map { it[PrefsKeys.GPS_ENABLED] ?: false }

    suspend fun saveAuthData(token: String, id: Int, name: String, email: String) {
        context.dataStore.edit { prefs ->
            prefs[PrefsKeys.AUTH_TOKEN] = token
            prefs[PrefsKeys.USER_ID] = id
            prefs[PrefsKeys.USER_NAME] = name
            prefs[PrefsKeys.USER_EMAIL] = email
        }
    }

    /**
     * Removes the session keys and turns GPS off in the same edit, but keeps the server URL, so a
     * later login reuses it.
     */
    suspend fun clearAuth() {
        context.dataStore.edit { prefs ->
            prefs.remove(PrefsKeys.AUTH_TOKEN)
            prefs.remove(PrefsKeys.USER_ID)
            prefs.remove(PrefsKeys.USER_NAME)
            prefs.remove(PrefsKeys.USER_EMAIL)
            prefs[PrefsKeys.GPS_ENABLED] = false
        }
    }

    suspend fun saveServerUrl(url: String) {
        context.dataStore.edit { prefs ->
            prefs[PrefsKeys.SERVER_URL] = url
        }
    }

    suspend fun setGpsEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[PrefsKeys.GPS_ENABLED] = enabled
        }
    }

    /**
     * first() takes the current stored value and stops collecting, so each call returns null while
     * the key is absent.
     */
    suspend fun getToken(): String? = context.dataStore.data.first()[PrefsKeys.AUTH_TOKEN]
    suspend fun getUserId(): Int? = context.dataStore.data.first()[PrefsKeys.USER_ID]
    suspend fun getServerUrl(): String? = context.dataStore.data.first()[PrefsKeys.SERVER_URL]
    suspend fun getUserName(): String? = context.dataStore.data.first()[PrefsKeys.USER_NAME]
    suspend fun getUserEmail(): String? = context.dataStore.data.first()[PrefsKeys.USER_EMAIL]
}
