/*
 * A titled group of lessons whose cardCount is summed from every lesson's cards on each read.
 */
package com.pelrefen.japanese.domain.model

data class ScenePhraseCategory(
    val id: String,
    val title: String,
    val icon: String,
    val lessons: List<ScenePhraseLesson>
) {
    val cardCount: Int
        get() = lessons.sumOf { it.cards.size }
}
