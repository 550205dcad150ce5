/*
 * Links one word id to a date, tagged by a kind string.
 */
package com.pelrefen.japanese.data.api

data class DailyWordSync(
    val date: String,
    val word_id: Long,
    val kind: String
)
