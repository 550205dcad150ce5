/*
 * A single phrase card. Answers match ja or answerKana whole, and answerSegments are used only
 * when their base forms concatenate exactly to ja.
 */
package com.pelrefen.japanese.domain.model

data class ScenePhraseCard(
    val uid: Long,
    val id: String,
    val kind: String,
    val zh: String,
    val words: List<String>,
    val ja: String,
    val romaji: String,
    val audio: String?,
    val context: ScenePhraseContext?,
    val reading: String? = null,
    val answerKana: String? = null,
    val answerSegments: List<ScenePhraseAnswerSegment>? = null
)
