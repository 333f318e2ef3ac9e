/*
 * Holds one forum post; the vote and comment counts and the current user's like and dislike flags
 * are var so they can change in place, while the image and avatar paths may be null.
 */
package com.example.apihealthapp

data class ForumPost(
    val id: Int,
    val user_id: Int,
    val title: String,
    val content: String,
    val category: String,
    val username: String,
    val created_at: String,
    val image_path: String?,
    val user_avatar: String?,
    var likes: Int,
    var dislikes: Int,
    var comments_count: Int,
    var is_liked: Boolean,
    var is_disliked: Boolean,
    val selected_badge: String
)
