package com.example.familytracker.network

import kotlinx.serialization.Serializable

/**
 * Property names are the JSON keys of a locations row.
 */
@Serializable
data class LocationRecord(
    val id: Int,
    val user_id: Int,
    val latitude: Double,
    val longitude: Double,
    val recorded_at: String
)
