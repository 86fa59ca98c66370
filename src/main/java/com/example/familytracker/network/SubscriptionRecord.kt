/*
 * Serializable subscription record for one user; missing Google purchase fields decode as null.
 */
package com.example.familytracker.network

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys unchanged, snake_case included.
 */
@Serializable
data class SubscriptionRecord(
    val id: Int,
    val user_id: Int,
    val status: String,
    val plan_type: String,
    val start_date: String,
    val end_date: String,
    val google_purchase_token: String? = null,
    val google_order_id: String? = null
)
