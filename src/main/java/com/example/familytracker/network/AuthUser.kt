/*
 * Serializable user record; created_at defaults to null when the JSON omits it.
 */
package com.example.familytracker.network

import kotlinx.serialization.Serializable

@Serializable
data class AuthUser(
    val id: Int,
    val name: String,
    val email: String,
    val created_at: String? = null
)
