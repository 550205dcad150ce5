/*
 * Request body with a challenge score, its time in seconds, and a challenger flag.
 */
package com.pelrefen.japanese.data.api

data class SubmitChallengeScoreRequest(
    val score: Int,
    val time_seconds: Int,
    val is_challenger: Boolean,
)
