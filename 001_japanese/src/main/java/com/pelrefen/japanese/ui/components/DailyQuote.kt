/*
 * Holds one quote: Japanese text, its kana reading and Chinese translation.
 */
package com.pelrefen.japanese.ui.components

data class DailyQuote(
    val japanese: String,
    val kana: String,
    val chinese: String,
    val source: String = "",
)
