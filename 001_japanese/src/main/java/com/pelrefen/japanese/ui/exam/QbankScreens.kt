/*
 * Builds the question bank screens: ExamScaffold gives a shared page frame, QbankHomeScreen shows
 * its view model's UI state inside it, and onResume turns a saved QbankResume into navigation to a
 * bank or a practice session.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrefen.japanese.data.exam.QbankMode
import com.pelrefen.japanese.data.exam.QbankResume

@Composable
fun ExamScaffold(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    // The top bar is built from actions, title and onBack, and content receives the Scaffold's
    // inner padding.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = { examScaffoldBar(actions, title, onBack) },
        content = content,
    )
}

/** Question bank home screen. */
@Composable
fun QbankHomeScreen(
    nav: QbankNav,
    viewModel: QbankHomeViewModel = viewModel(initializer = {
        qbankHomeViewModelInit(this)
    }),
) {
    val ui by viewModel.ui.collectAsState()
    // Keyed on Unit, so load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }

    ExamScaffold(
        title = "真题题库",
        onBack = nav.back,
    ) { pad ->
        qbankHomeContent(viewModel, ui, nav, pad)
    }
}

private fun onResume(resume: QbankResume, nav: QbankNav) {
    val paper = resume.paperId
    // A null paperId reopens only the bank, falling back to "n1" and an empty name when these are
    // missing.
    if (paper == null) {
        // No paper: re-open the bank.
        nav.openBank(resume.bank ?: "n1", resume.bankName ?: "")
    } else {
        nav.openPractice(
            QbankEntry.Questions(
                bankId = resume.bank,
                mode = if (resume.isMock) QbankMode.MOCK else QbankMode.EXAM,
                years = null,
                session = null,
                paperCode = paper,
                count = maxOf(resume.total ?: 0, 50),
                minutes = 12,
                title = null,
            ),
        )
    }
}
