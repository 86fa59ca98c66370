/*
 * Defines the authentication states the UI can be in, one of which carries the signed-in user.
 */
package com.example.familytracker.ui

import com.example.familytracker.network.AuthUser

sealed class AuthState {
    object Loading         : AuthState()
    data class Authenticated(val user: AuthUser) : AuthState()
    object Unauthenticated : AuthState()
    data class Error(val message: String) : AuthState()
}
