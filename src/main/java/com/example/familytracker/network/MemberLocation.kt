package com.example.familytracker.network

// An approved group member with their newest location, null when they have none yet.
data class MemberLocation(
    val user: AuthUser,
    val latest_location: LocationRecord?
)
