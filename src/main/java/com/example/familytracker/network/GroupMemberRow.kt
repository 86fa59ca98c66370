/*
 * Holds one group membership row, linking a user id to a group id, for kotlinx serialization.
 */
package com.example.familytracker.network

import kotlinx.serialization.Serializable

/**
 * Input that omits joined_at or is_approved decodes to null or false.
 */
@Serializable
data class GroupMemberRow(
    val id: Int,
    val group_id: Int,
    val user_id: Int,
    val joined_at: String? = null,
    val is_approved: Boolean = false
)
