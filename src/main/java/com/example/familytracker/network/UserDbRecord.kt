package com.example.familytracker.network

import kotlinx.serialization.Serializable

// Модель пользователя из DB
@Serializable
data class UserDbRecord(
    val id: Int,
    val name: String,
    val email: String,
    val password_hash: String,
    val created_at: String? = null
)
