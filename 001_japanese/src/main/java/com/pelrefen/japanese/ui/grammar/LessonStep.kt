/*
 * Closed set of lesson steps; only a Question step carries an index.
 */
package com.pelrefen.japanese.ui.grammar

sealed interface LessonStep {
    data object Intro : LessonStep
    data class Question(val index: Int) : LessonStep
    data object Contrast : LessonStep
}
