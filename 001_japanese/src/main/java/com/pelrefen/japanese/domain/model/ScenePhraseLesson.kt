/*
 * Describes one scene-phrase lesson with its N level, grammar note and card list.
 */
package com.pelrefen.japanese.domain.model

data class ScenePhraseLesson(
    val id: String,
    val title: String,
    val titleJa: String,
    val scene: String,
    val source: String,
    val level: Int,
    val grammar: String,
    val cards: List<ScenePhraseCard>,
)
