/*
 * One user account as the administration screen lists it.
 */
package com.example.apihealthapp

data class UserAdmin(
    val id: Int,
    val username: String,
    val email: String,
    val role: String,
    val created_at: String
)
