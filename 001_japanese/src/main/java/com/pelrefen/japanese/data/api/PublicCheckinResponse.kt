/*
 * One public check-in: its date, words learned and streak count.
 */
package com.pelrefen.japanese.data.api

data class PublicCheckinResponse(
    val date: String,
    val words_learned: Int,
    val streak: Int
) {
    val wordsLearned: Int get() = words_learned
}
