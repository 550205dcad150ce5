/*
 * One grammar point in the outline, with its level and learned flag.
 */
package com.pelrefen.japanese.data.exam

data class GrammarOutlinePoint(
    val id: Int,
    val pattern: String,
    val meaning: String,
    val level: String,
    val isLearned: Boolean,
)
