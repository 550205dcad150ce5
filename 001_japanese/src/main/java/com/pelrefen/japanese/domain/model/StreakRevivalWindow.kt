/*
 * Models a timed streak-revival window with display text, and lets callers test whether a given
 * instant falls inside it.
 */
package com.pelrefen.japanese.domain.model

import java.time.ZonedDateTime

data class StreakRevivalWindow(
    val id: String,
    val start: ZonedDateTime,
    val end: ZonedDateTime,
    val title: String,
    val subtitle: String
) {
    /** Half-open range: [start] inclusive, [end] exclusive. */
    fun contains(now: ZonedDateTime): Boolean = !now.isBefore(start) && now.isBefore(end)
}
