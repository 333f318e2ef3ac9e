/*
 * One education article: its text, author, optional card image path and creation time.
 */
package com.example.apihealthapp

data class EduArticle(
    val id: Int,
    val title: String,
    val author: String,
    val introduction: String,
    val content: String,
    val card_image_path: String?,
    val created_at: String
)
