/*
 * One piece of a card's answer: its base form and accepted kana readings.
 */
package com.pelrefen.japanese.domain.model

data class ScenePhraseAnswerSegment(
    val base: String,
    val kana: List<String>
)
