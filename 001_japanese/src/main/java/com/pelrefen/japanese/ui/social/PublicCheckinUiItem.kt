/*
 * Display data for one check-in: a date string, words learned and a streak count.
 */
package com.pelrefen.japanese.ui.social

data class PublicCheckinUiItem(
    val date: String,
    val wordsLearned: Int,
    val streak: Int,
)
