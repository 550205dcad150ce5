/*
 * File-private holder for a word and its meaning; kana, examples and memory hook may be null.
 */
package com.pelrefen.japanese.ui.components

private data class FocusWordContent(
    val displayWord: String,
    val kana: String?,
    val meaning: String,
    val exampleJa: String?,
    val exampleZh: String?,
    val memoryHook: String?,
)
