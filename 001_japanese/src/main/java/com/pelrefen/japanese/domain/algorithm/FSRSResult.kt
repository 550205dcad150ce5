/*
 * Bundles an updated card with its interval, repetitions, status and ease factor.
 */
package com.pelrefen.japanese.domain.algorithm

data class FSRSResult(
    val card: FSRSCard,
    val intervalDays: Int,
    val repetitions: Int,
    val status: String,
    val easeFactor: Double
)
