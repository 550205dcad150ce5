/*
 * One example sentence with translation; reading defaults to null.
 */
package com.pelrefen.japanese.data.exam

data class GrammarLessonExample(
    val sentence: String,
    val translation: String,
    val reading: String? = null,
)
