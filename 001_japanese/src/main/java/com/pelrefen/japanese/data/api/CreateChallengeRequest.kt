/*
 * Carries a JLPT level, a word count and the word ids packed into one string.
 */
package com.pelrefen.japanese.data.api

data class CreateChallengeRequest(
    val jlpt_level: String,
    val word_count: Int,
    val word_ids: String
)
