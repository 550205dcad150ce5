/*
 * Writes each Boolean a flow emits into the profile UI state as the pro-user flag.
 */
package com.pelrefen.japanese.ui.profile

import kotlinx.coroutines.flow.FlowCollector

class ProUserCollector(private val viewModel: ProfileViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Copying the current state keeps its other fields, and the purchased flag is re-read from
        // the store service on every emission.
        viewModel._uiState.value = viewModel._uiState.value.copy(
            isProUser = value,
            hasPurchased = viewModel.app.storeService.getHasPurchased()
        )
    }
}
