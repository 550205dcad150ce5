/*
 * One challenge for display, holding both sides' scores and times plus whether the viewer is the
 * challenger.
 */
package com.pelrefen.japanese.ui.social

data class ChallengeUiItem(
    val id: String,
    val challengerId: String,
    val challengerName: String,
    val challengeeId: String?,
    val challengeeName: String?,
    val level: String,
    val wordCount: Int,
    val wordIds: List<Long>,
    val challengerScore: Int?,
    val challengeeScore: Int?,
    val challengerTime: Int?,
    val challengeeTime: Int?,
    val status: ChallengeStatus,
    val isChallenger: Boolean
) {
    /**
     * Chooses the viewer's side by isChallenger; null whenever that side's score is null.
     */
    val myScore: Int? get() = if (isChallenger) challengerScore else challengeeScore
}
