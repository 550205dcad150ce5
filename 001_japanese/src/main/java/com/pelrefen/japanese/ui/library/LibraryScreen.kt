/*
 * The word library: a search box over the whole dictionary, then five tabs. 词库 shows the chosen
 * JLPT level's words page by page with per-level totals and mastered counts; 词单 the user's word
 * lists (with creating a list and importing one); 收藏 the favourites; 错词 the words answered
 * wrong; 词包 the word packs. Everything comes from LibraryViewModel's uiState; rows open the word,
 * list or pack detail routes. The top bar also leads to the reading tools (OCR, text extractor,
 * audio transcription).
 */
package com.pelrefen.japanese.ui.library

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.data.db.entity.CustomWord
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.WordList
import com.pelrefen.japanese.data.db.entity.WordPack
import com.pelrefen.japanese.domain.model.JLPTLevel
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * Tab titles in index order: the index of a title is the value stored as state.selectedTab, and
 * the when block inside the LazyColumn below maps 0 to the level tab, 1 to lists, 2 to favourites
 * and 3 to mistakes, while 4 or any other value falls through to packs.
 */
private val LIBRARY_TABS = listOf("词库", "词单", "收藏", "错词", "词包")

/**
 * Everything shown is read from viewModel.uiState; user actions go back through view-model calls
 * or navigation routes. The default view model comes from the lifecycle viewModel factory, so it
 * is kept by the current ViewModelStoreOwner across recompositions rather than rebuilt each time.
 */
@Composable
fun LibraryScreen(
    navController: NavController,
    viewModel: LibraryViewModel = viewModel { LibraryViewModel() },
) {
    // collectAsState recomposes the screen on every uiState emission; every branch below reads
    // this one snapshot, so the search field, tabs and rows always come from the same state.
    val state by viewModel.uiState.collectAsState()
    // Only the create-list dialog flag is kept here rather than in the view model; being plain
    // remember, it is lost on a configuration change.
    var showCreate by remember { mutableStateOf(false) }
    // Coming back from a list, a word or an import refreshes the counts and lists shown here.
    LaunchedEffect(Unit) { viewModel.selectTab(viewModel.uiState.value.selectedTab) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("词库", style = AppFont.heading) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    IconButton(onClick = { navController.navigate(Screen.Ocr.route) }) {
                        Icon(Icons.Filled.DocumentScanner, contentDescription = "图片识词")
                    }
                    IconButton(onClick = { navController.navigate(Screen.TextExtractor.route) }) {
                        Icon(Icons.Filled.TextFields, contentDescription = "生词提取")
                    }
                    IconButton(onClick = { navController.navigate(Screen.AudioTranscribe.route) }) {
                        Icon(Icons.Filled.GraphicEq, contentDescription = "听力转写")
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The field shows state.searchQuery, not a local copy, so each keystroke goes through
            // viewModel.search and comes back through uiState before it appears.
            OutlinedTextField(
                value = state.searchQuery,
                onValueChange = viewModel::search,
                modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.base, vertical = AppSpacing.sm),
                singleLine = true,
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                placeholder = { Text("搜索假名、汉字、罗马字或中文", color = AppColors.textPlaceholder) },
                shape = RoundedCornerShape(AppRadius.sm),
            )
            // A non-blank query replaces the tab row, the error row and the tab list with search
            // results; return@Column skips the rest of the column. A query of only spaces counts
            // as blank, so the tabs stay visible.
            if (state.searchQuery.isNotBlank()) {
                SearchResults(state, navController, viewModel)
                return@Column
            }
            // selectedTabIndex has to fall within LIBRARY_TABS, which has five entries (0..4),
            // because the tab row uses it to place its indicator.
            ScrollableTabRow(selectedTabIndex = state.selectedTab, edgePadding = AppSpacing.base) {
                LIBRARY_TABS.forEachIndexed { i, title ->
                    Tab(selected = state.selectedTab == i, onClick = { viewModel.selectTab(i) }, text = { Text(title) })
                }
            }
            // The error stays on screen until "知道了" calls clearError; it sits above the tab
            // content and is not shown while search results are displayed.
            state.errorMessage?.let {
                Row(Modifier.fillMaxWidth().padding(AppSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                    Text(it, color = AppColors.rateAgain, style = AppFont.caption, modifier = Modifier.weight(1f))
                    TextButton(onClick = viewModel::clearError) { Text("知道了") }
                }
            }
            // One list per tab, so each tab starts at its top instead of at another tab's offset.
            key(state.selectedTab) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = AppSpacing.base, vertical = AppSpacing.sm),
            ) {
                // Each branch adds its own items to this same LazyListScope; an index other than
                // 0..3 shows the packs tab.
                when (state.selectedTab) {
                    0 -> levelTab(state, navController, viewModel)
                    // The lists tab only raises the local showCreate flag; creating the list is
                    // done by the dialog at the end of this function.
                    1 -> listsTab(state, navController, onCreate = { showCreate = true })
                    2 -> favoritesTab(state, navController, viewModel)
                    3 -> mistakesTab(state, navController)
                    else -> packsTab(state, navController)
                }
            }
            }
        }
    }

    // The dialog is placed after the Scaffold, so it draws over the whole screen. It can only be
    // opened from the lists tab.
    if (showCreate) {
        // The name arrives already trimmed and non-blank. The new list always gets the 📝 icon. The
        // dialog closes right away without waiting for createWordList to finish.
        CreateWordListDialog(
            onDismiss = { showCreate = false },
            onCreate = { name ->
                viewModel.createWordList(name, "📝")
                showCreate = false
            },
        )
    }
}

/** Search results, 20 a page, with a button for the next page while there is one. */
@Composable
private fun SearchResults(state: LibraryUiState, navController: NavController, viewModel: LibraryViewModel) {
    // This reads the same results list that the footer below uses for its empty check and its
    // count.
    val results = state.searchResults
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = AppSpacing.base, vertical = AppSpacing.sm),
    ) {
        // Each row's trailing slot is FavoriteMark, which shows a star only when the word's id is
        // in state.favoriteWordIds.
        items(
            count = results.size,
            key = ItemKeyFunction({ w: Word -> w.id }, results),
            contentType = ItemContentTypeFunction(DefaultItemKey, results),
        ) { i ->
            WordItemContent(results, navController) { FavoriteMark(it, state) }(this, i)
        }
        // The footer picks the first case that holds. Loading shows a spinner; otherwise a button
        // appears if more pages exist. Only when neither applies does it say nothing was found or
        // give the total. For example, 35 results with searchHasMore false and not loading show "共
        // 35 条".
        item {
            Box(Modifier.fillMaxWidth().padding(AppSpacing.base), contentAlignment = Alignment.Center) {
                when {
                    state.searchLoading -> CircularProgressIndicator(Modifier.width(24.dp))
                    state.searchHasMore -> TextButton(onClick = viewModel::loadMoreSearchResults) { Text("加载更多") }
                    results.isEmpty() -> Text("没有找到「${state.searchQuery}」", color = AppColors.textPlaceholder)
                    else -> Text("共 ${results.size} 条", color = AppColors.textPlaceholder, style = AppFont.caption)
                }
            }
        }
    }
}

/**
 * The level tab has three parts in order: a row of level chips, a summary card for the chosen
 * level, and the paged word rows followed by a load-more footer.
 */
private fun LazyListScope.levelTab(state: LibraryUiState, navController: NavController, viewModel: LibraryViewModel) {
    item {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            // Chips follow the declaration order of JLPTLevel.entries, and each one shows
            // level.code. Only the chip equal to state.selectedLevel is drawn as selected.
            items(JLPTLevel.entries.size) { i ->
                val level = JLPTLevel.entries[i]
                FilterChip(
                    selected = level == state.selectedLevel,
                    onClick = { viewModel.selectLevel(level) },
                    label = { Text(level.code) },
                )
            }
        }
    }
    item {
        val level = state.selectedLevel
        // The card total falls back to state.wordCount when levelWordCounts has no entry for the
        // level. The mastered count falls back to 0.
        val total = state.levelWordCounts[level] ?: state.wordCount
        val mastered = state.levelMasteredCounts[level] ?: 0
        // Tapping the card opens the LevelWords route for the level's code, which is separate from
        // the paged list below it.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = AppSpacing.sm)
                .clickable { navController.navigate(Screen.LevelWords.createRoute(level.code)) },
            shape = RoundedCornerShape(AppRadius.sm),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline),
        ) {
            Row(Modifier.padding(AppSpacing.base), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("${level.code} · ${level.subtitle}", style = AppFont.body.copy(fontWeight = FontWeight.Medium))
                    Text("共 $total 词 · 已掌握 $mastered", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Text("按掌握程度看 ›", style = AppFont.caption, color = AppColors.primary)
            }
        }
    }
    val words = state.words
    items(
        count = words.size,
        key = ItemKeyFunction({ w: Word -> w.id }, words),
        contentType = ItemContentTypeFunction(DefaultItemKey, words),
    ) { i ->
        WordItemContent(words, navController) { FavoriteMark(it, state) }(this, i)
    }
    // A spinner shows while a page loads. Otherwise the button appears only when fewer words are
    // loaded than state.wordCount, and the loaded count is passed as the offset. For example, with
    // 40 of 120 loaded the button reads "加载更多（40/120）" and calls loadMoreWords(40). Once every
    // word is loaded the footer is empty.
    item {
        Box(Modifier.fillMaxWidth().padding(AppSpacing.base), contentAlignment = Alignment.Center) {
            if (state.isLoading) {
                CircularProgressIndicator(Modifier.width(24.dp))
            } else if (words.size < state.wordCount) {
                TextButton(onClick = { viewModel.loadMoreWords(words.size) }) {
                    Text("加载更多（${words.size}/${state.wordCount}）")
                }
            }
        }
    }
}

private fun LazyListScope.listsTab(state: LibraryUiState, navController: NavController, onCreate: () -> Unit) {
    // These two buttons stay at the top even when there are no lists, so a user can always create
    // or import one.
    item {
        Row(Modifier.fillMaxWidth().padding(bottom = AppSpacing.sm), horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            TextButton(onClick = onCreate) {
                Icon(Icons.Filled.Add, contentDescription = null)
                Spacer(Modifier.width(4.dp))
                Text("新建词单")
            }
            // Importing goes to the CsvImport route. The LaunchedEffect at the top of the screen
            // refreshes this tab when the user returns.
            TextButton(onClick = { navController.navigate(Screen.CsvImport.route) }) {
                Icon(Icons.Filled.UploadFile, contentDescription = null)
                Spacer(Modifier.width(4.dp))
                Text("导入 CSV / 文本")
            }
        }
    }
    // Each element is cast back to WordList both for its key and for its row, so the list must
    // hold only WordList values.
    val lists: List<Any> = state.wordLists
    items(
        count = lists.size,
        key = WordListItemKey({ (it as WordList).id }, lists),
        contentType = WordListItemContentType(NoContentType, lists),
    ) { i ->
        WordListItem(lists[i] as WordList, navController, state)
    }
    // The hint comes after the buttons and appears only when there are no lists.
    if (lists.isEmpty()) item { EmptyHint("还没有词单。新建一个，或从 CSV / 文本导入。") }
}

/**
 * Favourites do not use FavoriteMark, since every word in this tab is a favourite. Instead the
 * trailing star is a button that unfavourites the word by its id.
 */
private fun LazyListScope.favoritesTab(state: LibraryUiState, navController: NavController, viewModel: LibraryViewModel) {
    val words = state.favoriteWords
    items(
        count = words.size,
        key = ItemKeyFunction({ w: Word -> w.id }, words),
        contentType = ItemContentTypeFunction(DefaultItemKey, words),
    ) { i ->
        WordItemContent(words, navController) { w ->
            IconButton(onClick = { viewModel.unfavorite(w.id) }) {
                Icon(Icons.Filled.Star, contentDescription = "取消收藏", tint = AppColors.warning)
            }
        }(this, i)
    }
    // Shown only when state.favoriteWords is empty.
    if (words.isEmpty()) item { EmptyHint("还没有收藏的词。在词的详情页点星标收藏。") }
}

/**
 * Rows come from MistakesTabWordItem, which is given the words, the whole state and the
 * NavController.
 */
private fun LazyListScope.mistakesTab(state: LibraryUiState, navController: NavController) {
    val words = state.mistakeWords
    items(
        count = words.size,
        key = ItemKeyFunction({ w: Word -> w.id }, words),
        contentType = ItemContentTypeFunction(NullItemKey, words),
    ) { i ->
        MistakesTabWordItem(words, state, navController)(this, i)
    }
    // Shown only when state.mistakeWords is empty.
    if (words.isEmpty()) item { EmptyHint("还没有答错过的词。") }
}

private fun LazyListScope.packsTab(state: LibraryUiState, navController: NavController) {
    // Packs are typed as List<Any?>, and the key lambda casts each element to WordPack.
    val packs: List<Any?> = state.packs
    items(
        count = packs.size,
        key = PacksTabItemKey({ (it as WordPack).id }, packs),
        contentType = PacksTabContentTypeSelector(PacksTabNoKey, packs),
    ) { i ->
        PacksTabItemContent(packs, navController)(this, i)
    }
    // Shown only when state.packs is empty.
    if (packs.isEmpty()) item { EmptyHint("暂无词包。") }
}

@Composable
private fun FavoriteMark(word: Word, state: LibraryUiState) {
    // A word that is not a favourite draws nothing, which leaves the trailing slot of its row
    // empty.
    if (word.id in state.favoriteWordIds) {
        Icon(Icons.Filled.Star, contentDescription = "已收藏", tint = AppColors.warning, modifier = Modifier.padding(AppSpacing.sm))
    }
}

/**
 * This helper is internal so that PackDetailScreen and WordDetailScreen can use the same
 * placeholder text style.
 */
@Composable
internal fun EmptyHint(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(AppSpacing.xl),
        color = AppColors.textPlaceholder,
        style = AppFont.body,
    )
}

@Composable
private fun CreateWordListDialog(onDismiss: () -> Unit, onCreate: (String) -> Unit) {
    // The typed name is held only while the dialog is in composition; once showCreate is false and
    // the dialog leaves, the next opening starts empty.
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("新建词单") },
        text = {
            OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true, label = { Text("词单名") })
        },
        confirmButton = {
            TextButton(onClick = { onCreate(name.trim()) }, enabled = name.isNotBlank()) { Text("创建") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * One dictionary word as a list row: headword, reading and meaning, the level, and the caller's
 * trailing content; a tap runs onClick.
 */
@Composable
internal fun CollectionWordRow(word: Word, onClick: () -> Unit, trailing: @Composable () -> Unit) {
    Column {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = AppSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.Bottom) {
                    // The headword is the kanji when there is one, otherwise the kana.
                    Text(word.kanji ?: word.kana, style = AppFont.jpBody.copy(fontWeight = FontWeight.Medium))
                    // The kana is added as a reading only when there is a kanji different from it,
                    // so a kana-only word is not shown twice.
                    if (word.kanji != null && word.kanji != word.kana) {
                        Spacer(Modifier.width(AppSpacing.sm))
                        Text(word.kana, style = AppFont.jpKana, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // The meaning is cut to one line with an ellipsis so that every row keeps the same
                // height.
                Text(
                    word.primaryMeaning,
                    style = AppFont.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The level badge and the caller's trailing content sit at the right end, after the
            // weighted text column.
            Text(JLPTLevel.displayName(word.jlptLevel), style = AppFont.badge, color = AppColors.jlptColor(word.jlptLevel))
            trailing()
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))
    }
}

/** A word the user wrote in (custom word) as a list row, with a button that removes it from the list. */
@Composable
internal fun CustomWordRow(item: CustomWord, onDelete: () -> Unit) {
    Column {
        Row(Modifier.fillMaxWidth().padding(vertical = AppSpacing.md), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(item.surface, style = AppFont.jpBody.copy(fontWeight = FontWeight.Medium))
                    // The reading is shown only when it is non-null, non-blank and different from
                    // the surface form.
                    item.reading?.takeIf { it.isNotBlank() && it != item.surface }?.let {
                        Spacer(Modifier.width(AppSpacing.sm))
                        Text(it, style = AppFont.jpKana, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // A missing meaning is shown as "—" so the row keeps its second line.
                Text(item.meaning ?: "—", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            }
            Text("自建", style = AppFont.badge, color = AppColors.textPlaceholder)
            // Removal is left to the caller's onDelete; this row only renders the button.
            TextButton(onClick = onDelete) { Text("移除", color = AppColors.rateAgain) }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))
    }
}

/** The inside of a mistakes row: the word with its meaning, and how often it was answered wrong. */
@Composable
internal fun MistakesTabWordContent(mistakeCount: Int, item: Word) {
    Row(Modifier.fillMaxWidth().padding(vertical = AppSpacing.md), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(item.kanji ?: item.kana, style = AppFont.jpBody.copy(fontWeight = FontWeight.Medium))
            Text(item.primaryMeaning, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
        // mistakeCount is shown exactly as passed in, for example "错 3 次".
        Text("错 $mistakeCount 次", style = AppFont.caption, color = AppColors.rateAgain)
    }
}
