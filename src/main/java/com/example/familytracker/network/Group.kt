/*
 * Serializable group record; created_at defaults to null, so input may omit it.
 */
package com.example.familytracker.network

import kotlinx.serialization.Serializable

@Serializable
data class Group(
    val id: Int,
    val name: String,
    val family_code: String,
    val owner_id: Int,
    val created_at: String? = null
)
