/*
 * Serializable group member record; is_owner is an Int, and joined_at may be null.
 */
package com.example.familytracker.network

import kotlinx.serialization.Serializable

@Serializable
data class GroupMemberDetail(
    val id: Int,
    val name: String,
    val email: String,
    val joined_at: String?,
    val is_owner: Int
)
