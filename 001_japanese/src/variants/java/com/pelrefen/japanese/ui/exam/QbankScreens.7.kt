/*
 * Shows a per-question review of one submitted question-bank session. The screen gets a view model
 * keyed by session id, starts loading once, and picks among loading, error, missing-paper or list
 * views. These all sit inside the shared scaffold with a back button. The list pairs each review
 * entry with its question by id, and keeps a set of expanded question ids that each card's toggle
 * callback updates.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrefen.japanese.data.exam.QbankPaperReview
import com.pelrefen.japanese.data.exam.QbankQuestion
import com.pelrefen.japanese.ui.theme.AppRadius

@Composable
fun QbankPaperReviewScreen(sessionId: Int, nav: QbankNav, viewModel: QbankPaperReviewViewModel = viewModel(key = "pr-$sessionId") { QbankPaperReviewViewModel(sessionId) }) {
    val s by viewModel.ui.collectAsState()
    // A Unit key makes the load run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    ExamScaffold("逐题回顾", nav.back) {
        // Order matters: loading wins over a stale error, and an error wins over a missing paper.
        when {
            s.loading -> LoadingView()
            // The non-null assertion is needed because a delegated state property cannot be
            // smart-cast after the null check.
            s.error != null -> ErrorView(s.error!!)
            s.paper == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("加载回顾失败", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            else -> {
                // All cards start collapsed, and the set survives recomposition.
                val expanded = remember { mutableStateOf(setOf<Int>()) }
                LazyColumn(modifier = Modifier.padding(it).fillMaxSize(), contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    item { ExamCard { Text("逐题回顾", fontSize = 14.sp, fontWeight = FontWeight.SemiBold); Text("可重新答题再交卷 · 点击题目展开对错与解析", fontSize = 11.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) } }
                    // Keys must be unique, so a repeated questionID in the list would fail. An
                    // entry with no matching question renders nothing. Toggling builds a new set
                    // so the state change is observed: {3} becomes {3,5}, then {3} again.
                    items(s.paper!!.list, key = { it.questionID }) { r -> ReviewQuestionCard(s.questions.firstOrNull { it.id == r.questionID } ?: return@items, r, r.questionID in expanded.value) { expanded.value = if (r.questionID in expanded.value) expanded.value - r.questionID else expanded.value + r.questionID } }
                }
            }
        }
    }
}

@Composable
private fun StateChip(text: String, fg: Color, bg: Color) {
    // A full radius gives a pill-shaped chip.
    Text(text, fontSize = 12.sp, color = fg, modifier = Modifier.background(bg, RoundedCornerShape(AppRadius.full)).padding(horizontal = 10.dp, vertical = 4.dp))
}

@Composable
private fun ReviewQuestionCard(q: QbankQuestion, r: QbankPaperReview, open: Boolean, onToggle: () -> Unit) {
    val no = r.questionList.indexOfFirst { it.id == q.id } + 1
    ExamCard { }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExamScaffold(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}, content: @Composable (PaddingValues) -> Unit) {
    Scaffold(
        topBar = { TopAppBar(title = { Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }, navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) } }, actions = actions, colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)) },
        containerColor = MaterialTheme.colorScheme.background,
        content = content
    )
}
