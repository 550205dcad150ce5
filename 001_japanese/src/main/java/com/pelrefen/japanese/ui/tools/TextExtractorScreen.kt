/*
 * The text extractor: paste Japanese text (or receive it from a transcript through
 * ExtractorHandoff), classify its words against the user's word bank, and see them in three
 * groups (long-term, reading hint, skip) whose category can be changed per word. Words with a
 * Chinese trap are listed apart. The long-term words can be added to a word list (or a new one),
 * and the whole text opens in the reading view, which shares the result through
 * ReadingSessionHolder.
 */
package com.pelrefen.japanese.ui.tools

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.service.ArticleWordCategory
import com.pelrefen.japanese.service.ArticleWordItem
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.delay

/**
 * Wires the screen to one TextExtractorViewModel. State comes from its uiState flow, and the view
 * model's actions are wrapped in Ref objects, built once per view model, which the field, buttons
 * and sections call like plain functions. Two effects run beside the UI: one picks up handed-off
 * text on entry and starts an analysis, the other clears each toast after two seconds. The results
 * area appears only after an extraction has produced a classification. The private composables
 * below render what they are given and pass changes back to the view model or the NavController,
 * keeping only menu and dialog flags locally.
 */
@Composable
fun TextExtractorScreen(
    navController: NavController,
    viewModel: TextExtractorViewModel = viewModel { TextExtractorViewModel() },
) {
    // collectAsState recomposes the screen on every state the view model emits.
    val state by viewModel.uiState.collectAsState()
    // remember(viewModel) builds each Ref once per view model, so recompositions hand the same
    // callback objects to the field and buttons; they are invoked as functions, e.g.
    // updateInput(text).
    val updateInput = remember(viewModel) { TextExtractorUpdateInputRef(viewModel) }
    val extract = remember(viewModel) { TextExtractorExtractWordsRef(viewModel) }
    val reset = remember(viewModel) { TextExtractorResetRef(viewModel) }
    // One category setter per group, so each section hands its own callback down.
    val setLongTerm = remember(viewModel) { TextExtractorSetCategoryRef(viewModel) }
    // Each section gets its own setter object, and each receives the item key and the chosen
    // category from ExtractedItemRow.
    val setHint = remember(viewModel) { TextExtractorSetCategoryRef2(viewModel) }
    val setSkip = remember(viewModel) { TextExtractorSetCategoryRef3(viewModel) }
    // Plain remember, so the new-list dialog flag is not kept across recreation.
    var showNewList by remember { mutableStateOf(false) }

    // A transcript (or another screen) may have left a whole text to analyse.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once when the screen enters composition. When
        // ExtractorHandoff.take() yields text, the input is filled first and extraction then runs
        // on it, as if the user had pasted and tapped analyse.
        ExtractorHandoff.take()?.let { text ->
            updateInput(text)
            extract()
        }
    }
    // Keyed on the message, so a new message cancels the running delay and starts a fresh 2000 ms
    // wait; a null message does nothing.
    LaunchedEffect(state.toastMessage) {
        if (state.toastMessage != null) {
            delay(2000)
            viewModel.consumeToast()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("生词提取", style = AppFont.heading) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    if (state.hasExtracted || state.inputText.isNotEmpty()) TextButton(onClick = reset) { Text("清空") }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(AppSpacing.base),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
            ) {
                OutlinedTextField(
                    value = state.inputText,
                    onValueChange = updateInput,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp),
                    placeholder = { Text("粘贴一段日文（新闻、歌词、台词……）", color = AppColors.textPlaceholder) },
                    textStyle = AppFont.jpBody,
                    shape = RoundedCornerShape(AppRadius.sm),
                )
                Button(
                    onClick = extract,
                    enabled = state.inputText.isNotBlank() && !state.isExtracting,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    if (state.isExtracting) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(AppSpacing.sm))
                    }
                    Text("分析生词")
                }
                // Any error message appears under the button in the rateAgain colour.
                state.errorMessage?.let { Text(it, color = AppColors.rateAgain, style = AppFont.caption) }

                // Copied into a local val so the null check below lets c be used as non-null in
                // the summary.
                val c = state.classification
                if (state.hasExtracted && c != null) {
                    // For example, 12 new words, 85 coverage and 6 minutes give "12 个词不在你的词库 ·
                    // 词汇覆盖 85% · 约 6 分钟".
                    Text(
                        "${state.newWordCount} 个词不在你的词库 · 词汇覆盖 ${c.coveragePercent}% · 约 ${c.estimatedMinutes} 分钟",
                        style = AppFont.caption,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                        // Navigates to the reading route with no arguments attached.
                        OutlinedButton(onClick = { navController.navigate(Screen.Reading.route) }) {
                            Icon(Icons.AutoMirrored.Filled.MenuBook, contentDescription = null, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(AppSpacing.sm))
                            Text("去阅读")
                        }
                        // The add button appears only when there is at least one long-term word id
                        // to add.
                        if (state.longTermWordIds.isNotEmpty()) {
                            AddToListButton(state, viewModel, onNewList = { showNewList = true })
                        }
                    }
                    // Trap hits come first, then the three categories in a fixed order, each with
                    // its own setter.
                    if (state.trapHits.isNotEmpty()) TrapSection(state.trapHits, navController)
                    CategorySection(ArticleWordCategory.LONG_TERM, state.longTerm, state, viewModel, setLongTerm, navController)
                    CategorySection(ArticleWordCategory.READING_HINT, state.readingHint, state, viewModel, setHint, navController)
                    CategorySection(ArticleWordCategory.SKIP, state.skip, state, viewModel, setSkip, navController)
                }
            }
            // Drawn after the scrolling column in the same Box, so the toast overlays the content
            // at the bottom centre and does not scroll with it.
            state.toastMessage?.let {
                Surface(
                    modifier = Modifier.align(Alignment.BottomCenter).padding(AppSpacing.xl),
                    shape = RoundedCornerShape(AppRadius.full),
                    color = MaterialTheme.colorScheme.inverseSurface,
                ) {
                    Text(it, modifier = Modifier.padding(horizontal = AppSpacing.lg, vertical = AppSpacing.sm), color = MaterialTheme.colorScheme.inverseOnSurface)
                }
            }
        }
    }

    // The dialog sits outside the Scaffold. name is remembered inside this if, so it leaves
    // composition when the dialog closes and starts empty the next time.
    if (showNewList) {
        var name by remember { mutableStateOf("") }
        // Confirm is enabled only for a non-blank name. It asks the view model to create the list
        // and add the words, then closes the dialog straight away.
        AlertDialog(
            onDismissRequest = { showNewList = false },
            title = { Text("新建词单并加入") },
            text = { OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true, label = { Text("词单名") }) },
            confirmButton = {
                TextButton(enabled = name.isNotBlank(), onClick = {
                    viewModel.createListAndAddAll(name)
                    showNewList = false
                }) { Text("创建") }
            },
            dismissButton = { TextButton(onClick = { showNewList = false }) { Text("取消") } },
        )
    }
}

/** Adds the long-term words to an existing list chosen from a menu, or to a new one. */
@Composable
private fun AddToListButton(state: TextExtractorUiState, viewModel: TextExtractorViewModel, onNewList: () -> Unit) {
    // open controls the menu, and the Box anchors the DropdownMenu to the button.
    var open by remember { mutableStateOf(false) }
    Box {
        // The label carries the count, e.g. 长期词加入词单（5） for five ids.
        Button(onClick = { open = true }) { Text("长期词加入词单（${state.longTermWordIds.size}）") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // One item per existing list, with 📝 when the list has no icon; choosing one closes
            // the menu, then adds the long-term words to that list's id.
            state.wordLists.forEach { list ->
                DropdownMenuItem(
                    text = { Text((list.icon ?: "📝") + " " + list.name) },
                    onClick = {
                        open = false
                        viewModel.addLongTermToList(list.id)
                    },
                )
            }
            // The last item closes the menu and raises the parent's showNewList flag, which opens
            // the naming dialog.
            DropdownMenuItem(text = { Text("＋ 新建词单…") }, onClick = { open = false; onNewList() })
        }
    }
}

/**
 * Lists the trap hits in a tinted, bordered box under a header with their count; each row opens
 * that word's detail page by its id.
 */
@Composable
private fun TrapSection(traps: List<ExtractedWordUi>, navController: NavController) {
    Surface(
        shape = RoundedCornerShape(AppRadius.sm),
        color = AppColors.trapBg,
        border = BorderStroke(0.5.dp, AppColors.trapBorder),
    ) {
        Column(Modifier.fillMaxWidth().padding(AppSpacing.md), verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
            Text("中文陷阱词 ${traps.size}", style = AppFont.body.copy(fontWeight = FontWeight.SemiBold), color = AppColors.trapText)
            traps.forEach { t ->
                Row(
                    Modifier.fillMaxWidth().clickable { navController.navigate(Screen.WordDetail.createRoute(t.word.id)) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Kanji when the word has it, otherwise kana.
                    Text(t.word.kanji ?: t.word.kana, style = AppFont.jpBody)
                    Spacer(Modifier.width(AppSpacing.sm))
                    // A null trap text renders as empty. weight(1f) gives the text the remaining
                    // width, at most two lines, so the mastered badge stays at the row's end.
                    Text(
                        t.word.chineseTrap.orEmpty(),
                        style = AppFont.caption,
                        color = AppColors.trapText,
                        modifier = Modifier.weight(1f),
                        maxLines = 2,
                    )
                    // The badge appears only for words marked as mastered.
                    if (t.isMastered) Text("已掌握", style = AppFont.badge, color = AppColors.success)
                }
            }
        }
    }
}

/** One category group: a header that folds it, then its words, each with a menu to move it. */
@Composable
private fun CategorySection(
    category: ArticleWordCategory,
    items: List<ArticleWordItem>,
    state: TextExtractorUiState,
    viewModel: TextExtractorViewModel,
    onSetCategory: (String, ArticleWordCategory) -> Unit,
    navController: NavController,
) {
    // Fold state lives in state.expanded and toggling goes through the view model, so it does not
    // depend on this composable's own memory.
    val expanded = category in state.expanded
    Column {
        Row(
            Modifier.fillMaxWidth().clickable { viewModel.toggleExpanded(category) }.padding(vertical = AppSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header shows the category title with its item count, in that category's colour.
            Text(
                "${category.title} ${items.size}",
                style = AppFont.body.copy(fontWeight = FontWeight.SemiBold),
                color = categoryColor(category),
                modifier = Modifier.weight(1f),
            )
            // The note is drawn only when the category has one.
            if (category.note.isNotEmpty()) Text(category.note, style = AppFont.caption, color = AppColors.textPlaceholder)
            Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, contentDescription = null)
        }
        if (expanded) {
            // Rows are composed only while the section is expanded; a folded section shows just
            // its header.
            items.forEach { item -> ExtractedItemRow(item, onSetCategory, navController) }
        }
    }
}

/**
 * One word row: a tap opens the detail page only when the item has a wordId, and the 归类 button
 * opens a menu for moving the word.
 */
@Composable
private fun ExtractedItemRow(
    item: ArticleWordItem,
    onSetCategory: (String, ArticleWordCategory) -> Unit,
    navController: NavController,
) {
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = item.wordId != null) { item.wordId?.let { navController.navigate(Screen.WordDetail.createRoute(it)) } }
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Display text falls back from the bank word's kanji to its kana and then to the surface
        // form from the text, so an item with no bank word still shows what appeared.
        val shown = item.word?.kanji ?: item.word?.kana ?: item.surface
        Text(shown, style = AppFont.jpBody)
        // The reading is shown only when it differs from the displayed text, so a word shown in
        // kana does not repeat itself.
        item.reading?.takeIf { it != shown }?.let {
            Spacer(Modifier.width(AppSpacing.xs))
            Text(it, style = AppFont.jpKana, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.width(AppSpacing.sm))
        // Empty when there is no bank word; kept to one line and given the remaining width.
        Text(
            item.word?.primaryMeaning ?: "",
            style = AppFont.caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        // The count appears only for repeats, e.g. ×3 for three occurrences.
        if (item.occurrences > 1) Text("×${item.occurrences}", style = AppFont.badge, color = AppColors.textPlaceholder)
        Box {
            TextButton(onClick = { menu = true }) { Text("归类", style = AppFont.caption) }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Every category is offered, with the current one in semi-bold. Choosing any of
                // them, even the current one, closes the menu and calls onSetCategory with the
                // item's key.
                ArticleWordCategory.entries.forEach { cat ->
                    DropdownMenuItem(
                        text = { Text(cat.title, fontWeight = if (cat == item.category) FontWeight.SemiBold else null) },
                        onClick = {
                            menu = false
                            onSetCategory(item.key, cat)
                        },
                    )
                }
            }
        }
    }
}
