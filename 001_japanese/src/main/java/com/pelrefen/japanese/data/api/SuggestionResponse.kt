/*
 * Describes one suggestion: title, optional body, status, vote count, optional author name, and
 * the my_vote and mine flags.
 */
package com.pelrefen.japanese.data.api

data class SuggestionResponse(
    val id: String,
    val title: String,
    val body: String?,
    val status: String,
    val adopted_in: String?,
    val vote_count: Int,
    val display_name: String?,
    val created_at: String,
    val my_vote: Boolean,
    val mine: Boolean,
    val official_reply: String? = null,
    val client_label: String? = null,
)
