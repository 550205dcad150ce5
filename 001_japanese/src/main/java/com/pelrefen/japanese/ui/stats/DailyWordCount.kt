/*
 * Pairs a calendar date, with no time or zone, with an integer count.
 */
package com.pelrefen.japanese.ui.stats

import java.time.LocalDate

internal data class DailyWordCount(val date: LocalDate, val count: Int)
