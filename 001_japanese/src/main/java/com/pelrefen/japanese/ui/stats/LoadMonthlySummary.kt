/*
 * Fetches a month's summary, offset from current, into a Compose state holder.
 */
package com.pelrefen.japanese.ui.stats

import androidx.compose.runtime.MutableState
import com.pelrefen.japanese.ui.components.MonthlySummaryData
import java.time.YearMonth

private suspend fun loadMonthlySummary(
    viewModel: StatsViewModel,
    current: YearMonth,
    delta: Int,
    onDataLoaded: MutableState<MonthlySummaryData?>
) {
    // A negative delta steps back, e.g. -1 from March yields February.
    val targetMonth = current.plusMonths(delta.toLong())
    val summary = viewModel.getMonthlySummary(targetMonth)
    onDataLoaded.value = summary
}
