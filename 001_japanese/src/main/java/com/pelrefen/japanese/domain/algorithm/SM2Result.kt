/*
 * Bundles ease factor, interval days, repetition count and status as one result.
 */
package com.pelrefen.japanese.domain.algorithm

data class SM2Result(
    val easeFactor: Double,
    val intervalDays: Int,
    val repetitions: Int,
    val status: String
)
