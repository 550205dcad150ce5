/*
 * Holds the fixed pieces of the browse screen as private top-level composable lambdas: the
 * heading, the back, search, clear and play icons, and the search placeholder text. Each is one
 * lambda instance, created once, with no parameters, reading only the theme's colors and fonts.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.delay


private val quickBrowseTitle: @Composable () -> Unit = {
    Text(
        text = "快速浏览",
        style = AppFont.heading,
    )
}

private val backIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
}

private val searchPlaceholderText: @Composable () -> Unit = {
    Text("搜索词汇...", color = AppColors.textPlaceholder, style = AppFont.body)
}

/**
 * A null content description marks the icon as decorative, so accessibility services skip it.
 */
private val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, null, tint = AppColors.textPlaceholder)
}

private val clearIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = "清除", tint = AppColors.textPlaceholder)
}

/**
 * Unlike the placeholder-tinted search icons, this one uses the primary color and is fixed at 18
 * dp.
 */
private val playIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.VolumeUp,
        contentDescription = "播放",
        modifier = Modifier.size(18.dp),
        tint = AppColors.primary,
    )
}

/**
 * Quick browse: the words of a level in one list, or the search results while a query is typed.
 * Tapping a row expands it with its detail; the speaker plays the word. Browsing records nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrowseScreen(navController: NavController, level: String) {
    val app = AppContainer.instance
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var words by remember { mutableStateOf<List<Word>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    val expandedWordId = remember { mutableStateOf<Long?>(null) }
    val expandedDetail = remember { mutableStateOf<WordDetail?>(null) }
    LaunchedEffect(level, query) {
        isLoading = true
        words = if (query.isBlank()) {
            app.wordRepository.getWordsByLevel(level, limit = 500)
        } else {
            delay(250)
            app.wordRepository.searchWords(query.trim(), limit = 100)
        }
        isLoading = false
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = quickBrowseTitle,
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }, content = backIcon) },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.base),
                placeholder = searchPlaceholderText,
                leadingIcon = searchIcon,
                trailingIcon = if (query.isNotEmpty()) {
                    { IconButton(onClick = { query = "" }, content = clearIcon) }
                } else null,
                singleLine = true,
            )
            if (isLoading) {
                StudyLoading()
            } else {
                val content = remember(words) { BrowseItemContent(words, scope, app, expandedWordId, expandedDetail) }
                LazyColumn(Modifier.fillMaxSize()) {
                    items(
                        count = words.size,
                        key = BrowseItemKeyAdapter({ it.id }, words),
                        contentType = BrowseItemContentTypeAdapter(BrowseItemDefaultContentType, words),
                    ) { index -> content(this, index) }
                }
            }
        }
    }
}

/** One browse row: headword, reading and meaning; expanded, it adds the detail's first example. */
@Composable
internal fun BrowseWordRow(
    word: Word,
    isExpanded: Boolean,
    detail: WordDetail?,
    onToggle: () -> Unit,
    onPlay: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onToggle)
            .padding(horizontal = AppSpacing.base, vertical = AppSpacing.sm),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(word.kanji ?: word.kana, style = AppFont.jpBody, color = MaterialTheme.colorScheme.onSurface)
                if (word.kanji != null) Text(word.kana, style = AppFont.jpKana, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text(
                word.primaryMeaning,
                style = AppFont.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onPlay, content = playIcon)
        }
        if (isExpanded) {
            val example = detail?.examples?.firstOrNull()
            when {
                detail == null -> Text("加载中…", style = AppFont.caption)
                example != null -> {
                    Text(example.sentenceJa, style = AppFont.jpBody)
                    Text(example.sentenceZh, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                else -> Text(word.partOfSpeech, style = AppFont.caption)
            }
        }
    }
    HorizontalDivider()
}
