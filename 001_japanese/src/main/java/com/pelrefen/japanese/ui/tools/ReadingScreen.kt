/*
 * Shows a reading session. When ReadingSessionHolder holds no classification, it renders a
 * placeholder scaffold. Otherwise it keeps the screen's selection, lookup, sheet, menu and
 * progress state and hands it to ReadingContent. An optional clipboard watcher feeds copied text
 * through a StateFlow into a word lookup, shown alongside the tapped-word lookup. A category menu
 * opens for the token in menuFor, and off desktop a bottom sheet shows the lookup for the
 * selection.
 */
package com.pelrefen.japanese.ui.tools

import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.ReadingClipboardWatcher
import com.pelrefen.japanese.platform.isDesktop
import com.pelrefen.japanese.service.ArticleWordCategory
import com.pelrefen.japanese.service.ReadingToken
import com.pelrefen.japanese.service.WordLookupResult

@OptIn(
    androidx.compose.material3.ExperimentalMaterial3Api::class,
)
@Composable
fun ReadingScreen(navController: NavController) {
    val c by ReadingSessionHolder.current.collectAsState()
    val classification = c
    // Returning here skips every remember below, so when the session clears, all screen state is
    // dropped and starts fresh with the next session.
    if (classification == null) {
        Scaffold(topBar = { NoSessionTopBar(navController) }) { padding -> NoSessionContent(padding) }
        return
    }
    val app = AppContainer.instance
    val scope = rememberCoroutineScope()

    val selected = remember { mutableStateOf<String?>(null) }
    val lookup = remember { mutableStateOf<WordLookupResult?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val sheetOpen = remember { mutableStateOf(false) }
    // Token whose category menu is currently open.
    val menuFor = remember { mutableStateOf<ReadingToken?>(null) }
    // Item keys the user has viewed; drives the progress counter.
    val viewedKeys = remember { mutableStateOf<Set<String>>(emptySet()) }

    // Progress counts only non-SKIP items on both sides: 10 items with 2 SKIP give a total of 8,
    // and viewing a SKIP item leaves the counter unchanged.
    val hintTotal = classification.items.count { it.category != ArticleWordCategory.SKIP }
    val viewed = viewedKeys.value.count { classification.item(it)?.category != ArticleWordCategory.SKIP }
    val paragraphs = remember(classification) { splitParagraphs(classification) }

    // Clipboard assist state; off until the user turns it on.
    val clipboardOn = remember { mutableStateOf(false) }
    // A StateFlow ignores a value equal to its current one, so copying the same text twice in a
    // row triggers only one lookup.
    val clipboardHits = remember { kotlinx.coroutines.flow.MutableStateFlow<String?>(null) }
    val clipboardText = remember { mutableStateOf<String?>(null) }
    val clipboardLookup = remember { mutableStateOf<WordLookupResult?>(null) }
    val watcher = remember { ReadingClipboardWatcher() }
    // Keyed on the toggle, so turning it on starts the watcher, and turning it off or leaving the
    // screen stops it.
    DisposableEffect(clipboardOn.value) {
        if (clipboardOn.value) {
            watcher.start { text -> clipboardHits.value = text }
        } else {
            watcher.stop()
        }
        onDispose {
            watcher.stop()
        }
    }
    // Lookups run inside the collector one at a time, and clipboard changes that arrive meanwhile
    // are conflated to the latest text.
    LaunchedEffect(Unit) {
        clipboardHits.collect { text ->
            if (text.isNullOrBlank()) return@collect
            clipboardText.value = text
            clipboardLookup.value = app.readingDao.allKanjiOnce()
                .let { kanji -> app.wordLookup.lookup(text, kanji) }
        }
    }

    Scaffold(
        topBar = { ReadingTopBar(navController, classification, viewed, hintTotal) },
    ) { padding ->
        ReadingContent(
            paragraphs, classification, scope, app, navController, selected, viewedKeys, lookup, isLoading,
            sheetOpen, menuFor, clipboardOn, clipboardText, clipboardLookup, padding,
        )
    }

    val fm = menuFor.value
    if (fm != null) {
        val item = classification.item(fm.itemKey)
        // A token whose item no longer exists closes the menu instead of showing it.
        if (item == null) {
            menuFor.value = null
        } else {
            CategoryMenu(
                item = item,
                onDismiss = { menuFor.value = null },
                onPick = { category -> onCategoryPicked(classification, item, menuFor, category) },
            )
        }
    }

    if (sheetOpen.value && !isDesktop) {
        // The bottom sheet is only used off desktop.
        ModalBottomSheet(
            onDismissRequest = { sheetOpen.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false),
        ) {
            LookupSheetContent(classification, selected, clipboardText, lookup, isLoading)
        }
    }
}

private const val WIDE_LAYOUT_MIN_WIDTH = 860

private const val SIDE_PANEL_WIDTH = 360
