/*
 * Loads the default monthly summary into state and then shows the dialog.
 */
package com.pelrefen.japanese.ui.stats

import androidx.compose.runtime.MutableState
import com.pelrefen.japanese.ui.components.MonthlySummaryData

private suspend fun openMonthlySummary(
    viewModel: StatsViewModel,
    onDataLoaded: MutableState<MonthlySummaryData?>,
    showDialog: MutableState<Boolean>
) {
    val summary = viewModel.getMonthlySummary()
    onDataLoaded.value = summary
    // Raised only after the summary is stored.
    showDialog.value = true
}
