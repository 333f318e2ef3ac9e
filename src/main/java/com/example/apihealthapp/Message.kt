/*
 * An immutable chat row holding its text, its side and the sender's display data.
 */
package com.example.apihealthapp

data class Message(
    val text: String,
    val isSentByUser: Boolean,
    val username: String = "",
    val avatarUrl: String? = null
)
