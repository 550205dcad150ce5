/*
 * Four fixed study phases, with ordinals following declaration order from LOADING.
 */
package com.pelrefen.japanese.ui.grammar

enum class StudyPhase {
    LOADING, LESSON, CARD, FINISHED,
}
