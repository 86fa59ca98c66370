/*
 * Gives every Context one shared Preferences DataStore named user_prefs, and the typed keys under
 * which the session, the server address and the GPS switch are stored.
 */
package com.example.familytracker.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/**
 * The property delegate returns the same instance on every access, so all callers read and write
 * one store.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_prefs")

object PrefsKeys {
    val AUTH_TOKEN = stringPreferencesKey("auth_token")
    val USER_ID = intPreferencesKey("user_id")
    val USER_NAME = stringPreferencesKey("user_name")
    val USER_EMAIL = stringPreferencesKey("user_email")
    val SERVER_URL = stringPreferencesKey("server_url")
    val GPS_ENABLED = booleanPreferencesKey("gps_enabled")
}
