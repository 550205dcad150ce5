/*
 * Immutable display record of one plaza post, passed whole to the card and to both click handlers.
 */
package com.pelrefen.japanese.ui.social

data class PlazaPostUiItem(
    val id: String,
    val userId: String,
    val displayName: String,
    val avatarUrl: String?,
    val imageUrl: String?,
    val wordsLearned: Int,
    val streak: Int,
    val date: String,
    val createdAt: String,
    val isOwnPost: Boolean
)
