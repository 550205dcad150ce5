/*
 * Shows a content item as a reading view: on entry it generates the article for contentId, loads
 * its paragraphs and word classification, and preselects a first word. Tapping a word in the body
 * or in the side panel selects it, adds its key to the viewed set, and runs an async lookup whose
 * result feeds the lookup sheet state. On desktop windows wider than 860 dp a 360 dp side panel
 * sits beside the body; otherwise the body is shown alone and the lookup opens in a bottom sheet.
 * A separate effect polls the clipboard while watching is on and shows a popup with that text's
 * lookup.
 */
package com.pelrefen.japanese.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.pelrefen.japanese.platform.isDesktop
import com.pelrefen.japanese.platform.supportsClipboardWatch
import com.pelrefen.japanese.service.ArticleClassification
import com.pelrefen.japanese.service.ReadingToken
import com.pelrefen.japanese.service.WordLookupResult
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReadingScreen(contentId: String, navController: NavController) {
    // The container supplies every service used below: derivative generation, classification and
    // word lookup.
    val app = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    // Collapses the top bar as content scrolls; it only works because the Scaffold modifier hooks
    // its nestedScrollConnection into the body's scrolling.
    val scrollBehavior = TopAppBarDefaults.enterAlwaysScrollBehavior()

    var article by remember { mutableStateOf<Article?>(null) }
    var loadFailed by remember { mutableStateOf(false) }
    // A snapshot list is cleared and refilled in place, so composables reading it recompose
    // without the list itself being replaced.
    val paragraphs = remember { mutableStateListOf<Paragraph>() }
    // Held as a MutableState rather than a delegate, so it is read through .value; the Scaffold
    // content uses null here to mean still loading.
    val classification = remember { mutableStateOf<ArticleClassification?>(null) }
    var selected by remember { mutableStateOf<ReadingToken?>(null) }
    // Keys of words the reader has opened; adding a key already present leaves the set unchanged.
    var viewedKeys by remember { mutableStateOf<Set<String>>(emptySet()) }

    var lookup by remember { mutableStateOf<WordLookupResult?>(null) }
    var isLookingUp by remember { mutableStateOf(false) }
    var showLookupSheet by remember { mutableStateOf(false) }

    var menuFor by remember { mutableStateOf<ReadingToken?>(null) }

    var clipboardOn by remember { mutableStateOf(false) }
    var clipboardText by remember { mutableStateOf<String?>(null) }
    var clipboardLookup by remember { mutableStateOf<WordLookupResult?>(null) }

    // Keyed on contentId, so a new id cancels this load and starts another; the paragraphs are
    // cleared first so an earlier article's text is not left showing beside the new one.
    LaunchedEffect(contentId) {
        val a = app.derivativeService.generateDerivative(contentId)
        article = a
        loadFailed = a == null
        paragraphs.clear()
        if (a != null) {
            paragraphs.addAll(app.derivativeService.paragraphs(a.id))
            val c = app.articleClassificationService.classificationFor(a.id)
            classification.value = c
            // Open on the first long-term word.
            selected = c.longTerm.firstOrNull()?.let(ReadingToken::Big)
                ?: paragraphs.firstNotNullOfOrNull { p ->
                    p.tokens.firstOrNull()?.let { ReadingToken.Small(p.id, it.id) }
                }
            // Mark the opening word as read.
            selected?.let { viewedKeys = viewedKeys + it.key }
        }
    }

    // Keyed on clipboardOn: switching it off cancels the running loop at its delay, and switching
    // it on again restarts with last reset to null, so the current clipboard text is always looked
    // up once on the first pass.
    LaunchedEffect(clipboardOn) {
        if (!clipboardOn) return@LaunchedEffect
        var last: String? = null
        while (true) {
            // A null read updates last but leaves the previous popup text in place.
            val current = Clipboard.text()
            if (current != last) {
                last = current
                if (current != null) {
                    clipboardText = current
                    // The lookup runs inside the loop, so polling pauses until it returns; the
                    // next read comes at least one second later.
                    clipboardLookup = app.wordLookupService.lookup(current)
                }
            }
            delay(1000)
        }
    }

    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        article?.title ?: "Section N+1",
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                scrollBehavior = scrollBehavior,
            )
        },
    ) { padding ->
        val c = classification.value
        if (c == null) {
            Box(Modifier.padding(padding).fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                // The spinner shows only while article is null; once an article exists but
                // classification is not yet set, the box stays empty.
                if (loadFailed) {
                    Text("This content could not be loaded.")
                } else if (article == null) {
                    CircularProgressIndicator()
                }
            }
            return@Scaffold
        }

        BoxWithConstraints(Modifier.padding(padding).fillMaxSize()) {
            // Both conditions are needed: a desktop window 1200 dp wide gets the split view, while
            // a 700 dp desktop window or any non-desktop device gets the single body.
            val wide = isDesktop && maxWidth > 860.dp
            if (wide) {
                Row(Modifier.fillMaxSize()) {
                    // Takes all width left after the divider and the fixed 360 dp panel, e.g.
                    // about 840 dp in a 1200 dp window; the wide layout passes 20 where the narrow
                    // one passes 18.
                    ArticleBody(
                        paragraphs,
                        c,
                        selected,
                        20,
                        Modifier.weight(1f).fillMaxHeight(),
                        { token, paragraph ->
                            selected = token
                            viewedKeys = viewedKeys + token.key
                            // Set before the coroutine starts so the panel shows a busy state at
                            // once; the sheet opens only after the result has been assigned.
                            isLookingUp = true
                            scope.launch {
                                val result = app.wordLookupService.lookup(token, paragraph, c)
                                if (selected == token) {
                                    lookup = result
                                    isLookingUp = false
                                    showLookupSheet = true
                                }
                            }
                        },
                        { menuFor = it },
                    )
                    VerticalDivider()
                    SidePanel(
                        c,
                        selected,
                        lookup,
                        isLookingUp,
                        clipboardOn,
                        { clipboardOn = it },
                        { item ->
                            val token = ReadingToken.Big(item)
                            selected = token
                            viewedKeys = viewedKeys + token.key
                            isLookingUp = true
                            scope.launch {
                                val result = app.wordLookupService.lookup(token, paragraphs, c)
                                if (selected == token) {
                                    lookup = result
                                    isLookingUp = false
                                    showLookupSheet = true
                                }
                            }
                        },
                        { word, category -> c.setCategory(word, category) },
                        {
                            // Items without a wordId are dropped, so the route may receive fewer
                            // ids than there are long-term words, or none at all.
                            val ids = c.longTerm.mapNotNull { it.wordId }
                            navController.navigate(Screen.StudyWords.createRoute(ids))
                        },
                        Modifier.width(360.dp).fillMaxHeight(),
                    )
                }
            } else {
                // The narrow layout has no side panel, so the clipboard toggle, category changes
                // and the study shortcut are not reachable here.
                ArticleBody(
                    paragraphs,
                    c,
                    selected,
                    18,
                    Modifier.fillMaxSize(),
                    { token, paragraph ->
                        selected = token
                        viewedKeys = viewedKeys + token.key
                        isLookingUp = true
                        scope.launch {
                            val result = app.wordLookupService.lookup(token, paragraph, c)
                            if (selected == token) {
                                lookup = result
                                isLookingUp = false
                                showLookupSheet = true
                            }
                        }
                    },
                    { menuFor = it },
                )
                // Without the side panel, the lookup result shows in this sheet.
                if (showLookupSheet) {
                    ModalBottomSheet(onDismissRequest = { showLookupSheet = false }) {
                        ReadingLookupCard(selected?.token?.surface ?: clipboardText ?: "", lookup, isLookingUp)
                    }
                }
            }

            // 剪贴板查词 popup over the content.
            clipboardText?.let { text ->
                if (supportsClipboardWatch) {
                    // Aligned to the bottom-right of the BoxWithConstraints, drawn over whichever
                    // layout was chosen above.
                    ClipboardPopup(
                        text,
                        clipboardLookup,
                        Modifier.align(Alignment.BottomEnd).padding(AppSpacing.base),
                        {
                            // Show the clipboard word's result in the lookup sheet.
                            selected = null
                            // Selection is cleared because the clipboard text is not a token in
                            // the article, and the sheet shows whatever lookup result was last
                            // stored for it.
                            lookup = clipboardLookup
                            isLookingUp = false
                            showLookupSheet = true
                        },
                        { clipboardText = null },
                    )
                }
            }
        }
    }
}
