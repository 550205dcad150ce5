/*
 * Two plain routes of the graph: the word notes list (every word with a note, from
 * WordRepository.getWordsWithNotes; a row opens the word) and the audio feature guide (what each
 * audio feature does, a row opens it).
 */
package com.pelrefen.japanese.ui.navigation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.ui.theme.AppFont

/**
 * Back pops the navigation stack. The content lambda runs in a BoxScope that fills the padded
 * area, so callers can centre a message with align.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlainPage(navController: NavController, title: String, content: @Composable BoxScope.() -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, style = AppFont.heading) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
                },
            )
        },
    ) { padding -> Box(Modifier.padding(padding).fillMaxSize()) { content() } }
}

/**
 * The whole row is the click target, and a divider follows every row, the last one included.
 */
@Composable
private fun PlainRow(title: String, detail: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 12.dp)) {
        Text(title, style = AppFont.body, color = MaterialTheme.colorScheme.onSurface)
        Text(detail, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    HorizontalDivider()
}

/** 我的笔记：写过笔记的单词。 */
@Composable
fun NotesListScreen(navController: NavController) {
    // null means not loaded yet and is kept apart from an empty list, so the empty message never
    // flashes before loading finishes.
    var notes by remember { mutableStateOf<List<Pair<Word, String>>?>(null) }
    // The notes are fetched once on entering composition; a note added elsewhere shows up only
    // after the screen is composed again.
    LaunchedEffect(Unit) { notes = AppContainer.instance.wordRepository.getWordsWithNotes() }
    // The opener may be null; tapping a row then does nothing.
    val openWord = LocalOpenWordDetail.current
    PlainPage(navController, "我的笔记") {
        val list = notes
        when {
            // Nothing is drawn while the notes are loading.
            list == null -> Unit
            list.isEmpty() -> Text("还没有笔记。学习时在卡片上写下的笔记会出现在这里。", Modifier.align(Alignment.Center).padding(24.dp))
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by word id, which LazyColumn requires to be unique. The row title
                // is the surface form then the kana, for example "猫  ねこ", and the detail is the
                // note itself.
                items(list, key = { it.first.id }) { (word, note) ->
                    PlainRow("${word.kanji ?: word.kana}  ${word.kana}", note) { openWord?.invoke(word.id) }
                }
            }
        }
    }
}

/** 音频功能说明：每项一行，点开即用。 */
@Composable
fun AudioFeatureGuideScreen(navController: NavController) {
    // Each entry is a title, a one-line description and the route that a tap navigates to.
    val features = listOf(
        Triple("听力", "分级听力素材，逐句播放、看原文与译文", Screen.Listen.route),
        Triple("跟读", "听一句、录一句，对比自己的发音", Screen.ShadowReading.route),
        Triple("听写", "听音频写出假名或汉字", Screen.Dictation.route),
        Triple("听力测验", "听后选择，检验听懂了多少", Screen.ListeningQuiz.route),
        Triple("音频转写", "把一段日语音频转成文字", Screen.AudioTranscribe.route),
    )
    PlainPage(navController, "音频功能说明") {
        LazyColumn(Modifier.fillMaxSize()) {
            // Tapping pushes the feature's route, so back returns to this guide.
            items(features) { (title, detail, route) -> PlainRow(title, detail) { navController.navigate(route) } }
        }
    }
}
