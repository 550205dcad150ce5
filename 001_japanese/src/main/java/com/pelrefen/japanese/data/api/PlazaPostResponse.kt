/*
 * One plaza post: who posted it, an optional image with its storage path, and that day's words
 * learned and streak.
 */
package com.pelrefen.japanese.data.api

data class PlazaPostResponse(
    val id: String,
    val user_id: String,
    val display_name: String,
    val avatar_url: String?,
    val image_url: String?,
    val storage_path: String?,
    val words_learned: Int,
    val streak: Int,
    val date: String,
    val created_at: String
) {
    /**
     * Each getter returns its snake_case field unchanged, so nothing is stored twice.
     */
    val userId: String get() = user_id
    val displayName: String get() = display_name
    val avatarUrl: String? get() = avatar_url
    val imageUrl: String? get() = image_url
    val storagePath: String? get() = storage_path
    val wordsLearned: Int get() = words_learned
    val createdAt: String get() = created_at
}
