/*
 * Shows one question bank screen: a per-bank view model supplies a state flow, collected here,
 * that drives the scaffold title and body, and loading starts when the screen enters composition.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrefen.japanese.platform.LocalPlatformContext

// The view model is keyed per bank so that each bank keeps its own instance.
@Composable
fun QbankBankScreen(
    bank: String,
    name: String,
    nav: QbankNav,
    viewModel: QbankBankViewModel = viewModel(key = "bank-$bank") {
        createBankViewModel(bank, name, this)
    },
) {
    val ui = viewModel.ui.collectAsState()
    val ctx = LocalPlatformContext.current
    // Keyed on Unit, load runs once per entry into composition, not on every recomposition caused
    // by state updates.
    LaunchedEffect(Unit) { viewModel.load() }
    ExamScaffold(bankUiState(ui).title, nav.back) { padding ->
        bankContent(viewModel, ui, bank, nav, padding)
    }
}
