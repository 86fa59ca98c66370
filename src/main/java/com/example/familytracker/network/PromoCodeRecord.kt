/*
 * Holds one promo code's plan, length in days and usage state as serializable data.
 */
package com.example.familytracker.network

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys as written; the last three fields decode to null when
 * missing.
 */
@Serializable
data class PromoCodeRecord(
    val id: Int,
    val code: String,
    val duration_days: Int,
    val plan_type: String,
    val is_used: Boolean,
    val used_by_user_id: Int? = null,
    val used_at: String? = null,
    val created_at: String? = null
)
