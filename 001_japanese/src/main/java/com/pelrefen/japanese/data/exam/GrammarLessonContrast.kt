/*
 * Describes how this grammar differs from a related grammar, by id.
 */
package com.pelrefen.japanese.data.exam

data class GrammarLessonContrast(
    val relatedId: Int,
    val relatedName: String,
    val difference: String,
    val dimension: String,
)
