/*
 * Renders an analysed article as a scrollable list of paragraphs whose tokens can be tapped to
 * look up a word or long-pressed to change its category. The classification comes from
 * ReadingSessionHolder.current, and every category change writes a new value back to that holder,
 * which recomposes this screen through collectAsState. A tap stores the token, records its itemKey
 * as viewed and starts an asynchronous lookup whose result fills the lookup sheet. The sheet opens
 * here only on non-desktop platforms.
 */
package com.pelrefen.japanese.ui.tools

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

import com.pelrefen.japanese.LocalAppContainer
import com.pelrefen.japanese.platform.isDesktop
import com.pelrefen.japanese.service.ArticleWordCategory
import com.pelrefen.japanese.service.ReadingToken
import com.pelrefen.japanese.service.WordLookupResult
import com.pelrefen.japanese.ui.theme.AppSpacing

import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReadingScreen(navController: NavController) {
    val classification by ReadingSessionHolder.current.collectAsState()
    val c = classification
    // 还没有分析结果时只显示顶栏
    if (c == null) {
        // With no classification yet, the screen returns before creating any of the state below,
        // so that state is built once the holder first gets a value.
        Scaffold(topBar = { ReadingTopBar(navController, null, 0) }) { padding ->
            Box(Modifier.fillMaxSize().padding(padding))
        }
        return
    }

    val app = LocalAppContainer.current
    val scope = rememberCoroutineScope()

    var selected by remember { mutableStateOf<ReadingToken?>(null) }
    var lookup by remember { mutableStateOf<WordLookupResult?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var sheetOpen by remember { mutableStateOf(false) }
    var menuFor by remember { mutableStateOf<ReadingToken?>(null) }
    // A set, so tapping the same keyed word several times counts once toward viewed.
    var viewedKeys by remember { mutableStateOf(setOf<String>()) }
    var lookupGen by remember { mutableStateOf(0) }

    val paragraphs = remember(c.source) { parseTopicParagraphs(c.source) }
    val viewed = viewedKeys.size
    // Counts the distinct itemKeys across all paragraphs, so a word repeated in several places
    // counts once. It is recomputed only when paragraphs change, which follows c.source.
    val hintTotal = remember(paragraphs) { paragraphs.flatMap { p -> tokenizeParagraph(p).mapNotNull { it.itemKey } }.toSet().size }

    // 选中词条：记为已看过，清空旧结果后异步查询；非桌面端用底部面板展示
    fun look(token: ReadingToken, paragraph: Paragraph) {
        selected = token
        token.itemKey?.let { viewedKeys = viewedKeys + it }
        // Clearing the previous result first lets the card show the loading state instead of the
        // last word's lookup.
        lookup = null
        isLoading = true
        lookupGen += 1
        val gen = lookupGen
        if (!isDesktop) {
            sheetOpen = true
        }
        // The scope comes from rememberCoroutineScope, so the lookup is cancelled if the screen
        // leaves composition.
        scope.launch {
            val result = lookupToken(app, c, token, paragraph)
            if (gen == lookupGen) {
                lookup = result
                isLoading = false
            }
        }
    }

    var clipboardOn by remember { mutableStateOf(false) }
    var clipboardText by remember { mutableStateOf<String?>(null) }
    var clipboardLookup by remember { mutableStateOf<WordLookupResult?>(null) }

    Scaffold(
        topBar = { ReadingTopBar(navController, c, viewed, hintTotal) },
    ) { padding ->
        BoxWithConstraints(Modifier.fillMaxSize().padding(padding)) {
            LazyColumn(Modifier.fillMaxSize()) {
                items(paragraphs) { paragraph ->
                    ReadingParagraphView(
                        paragraph = paragraph,
                        classification = c,
                        selected = selected,
                        onTokenClick = { token -> look(token, paragraph) },
                        onTokenLongClick = { token -> menuFor = token },
                    )
                }
            }
        }
    }

    // 长按词条后修改它的类别
    val menuItem = c.item(menuFor?.itemKey)
    // The menu shows only while the long-pressed token resolves to an item, and setting menuFor to
    // null closes it.
    if (menuItem != null) {
        ModalBottomSheet(onDismissRequest = { menuFor = null }) {
            CategoryRow(
                menuItem,
                remember(c, menuItem) {
                    { cat: ArticleWordCategory ->
                        ReadingSessionHolder.current.value = c.withCategory(menuItem.key, cat)
                        // Picking a category stores the result of withCategory in the holder and
                        // then closes the menu. The equivalent row in the lookup sheet below
                        // leaves its sheet open.
                        menuFor = null
                    }
                },
            )
        }
    }

    if (sheetOpen) {
        ModalBottomSheet(onDismissRequest = { sheetOpen = false }) {
            ReadingLookupCard(selected?.token?.surface ?: clipboardText ?: "", lookup, isLoading)
            // The category row appears only when the selected token maps to an item in the current
            // classification.
            val item = c.item(selected?.itemKey)
            if (item != null) {
                CategoryRow(
                    item,
                    remember(c, item) {
                        { cat: ArticleWordCategory ->
                            ReadingSessionHolder.current.value = c.withCategory(item.key, cat)
                        }
                    },
                )
            }
            Spacer(Modifier.size(AppSpacing.xxxl))
        }
    }
}
