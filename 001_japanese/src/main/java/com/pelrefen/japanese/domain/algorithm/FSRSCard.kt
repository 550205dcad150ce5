/*
 * Holds a card's memory state as stability and difficulty values.
 */
package com.pelrefen.japanese.domain.algorithm

data class FSRSCard(
    val stability: Double,
    val difficulty: Double
)
