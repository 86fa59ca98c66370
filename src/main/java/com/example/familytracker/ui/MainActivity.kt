/*
 * Hosts the Compose UI. It shows the map of the first approved group once a user is signed in and
 * group access is not restricted, and it reports every touch to the ViewModel for the inactivity
 * lock.
 */
package com.example.familytracker.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

class MainActivity : ComponentActivity() {

    private val viewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val authState by viewModel.authState.collectAsState()
            val groups by viewModel.groups.collectAsState()
            val restricted by viewModel.isGroupAccessRestricted.collectAsState()
            // Until authentication succeeds, the composable returns early and draws nothing.
            val user = (authState as? AuthState.Authenticated)?.user ?: return@setContent
            // Keyed on the user id, so groups load once per signed-in user rather than on every
            // recomposition.
            LaunchedEffect(user.id) { viewModel.loadGroups() }
            val group = groups.firstOrNull()
            if (!restricted && group != null) {
                MapScreen(viewModel, group, onBack = { finish() })
            }
        }
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        viewModel.updateLastInteractionTime()
    }
}
