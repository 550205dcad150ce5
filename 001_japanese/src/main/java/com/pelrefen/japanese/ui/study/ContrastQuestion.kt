/*
 * Holds one fill-in-the-blank contrast quiz item with its choices and its answer.
 */
package com.pelrefen.japanese.ui.study

internal data class ContrastQuestion(
    val blanked: String,
    val zh: String?,
    val options: List<String>,
    val answer: String
)
