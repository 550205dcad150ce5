/*
 * One word list: its dictionary words and the custom words imported into it. A dictionary word can
 * be removed from the list; a custom word is removed and deleted once no list holds it. The whole
 * list can be studied or deleted (after a confirmation). The screen state lives in plain Compose
 * states that loadWordListDetail fills, so the remove and delete actions reload through it.
 */
package com.pelrefen.japanese.ui.library

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.CustomWord
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.WordList
import com.pelrefen.japanese.data.repository.CustomWordStore
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.launch

/**
 * Renders the list screen from the state holders below. All the holders except customStore and
 * showDeleteConfirm are remembered with listId as key, so opening another list starts them fresh.
 * Every remove and delete action writes back into these same holders.
 */
@Composable
fun WordListDetailScreen(navController: NavController, listId: Long) {
    val app = AppContainer.instance
    val scope = rememberCoroutineScope()
    val customStore = remember { CustomWordStore(app.database) }
    // Starts true so the first frame shows the spinner instead of the not-found hint while the
    // first load is still running.
    val isLoading = remember(listId) { mutableStateOf(true) }
    val list = remember(listId) { mutableStateOf<WordList?>(null) }
    val words = remember(listId) { mutableStateOf<List<Word>>(emptyList()) }
    val customWords = remember(listId) { mutableStateOf<List<CustomWord>>(emptyList()) }
    val showDeleteConfirm = remember { mutableStateOf(false) }

    // Keyed by listId, so the load runs once for each list id. Changing the id cancels a load that
    // is still running and starts a new one.
    LaunchedEffect(listId) {
        loadWordListDetail(app, listId, isLoading, list, words, customStore, customWords)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(list.value?.let { (it.icon ?: "📝") + " " + it.name } ?: "词单", style = AppFont.heading) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    if (list.value != null) {
                        // The delete action appears only once the list row has loaded, so the
                        // confirmation dialog always has a list to name.
                        IconButton(onClick = { showDeleteConfirm.value = true }) {
                            Icon(Icons.Filled.Delete, contentDescription = "删除词单")
                        }
                    }
                },
            )
        },
    ) { padding ->
        if (isLoading.value && list.value == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            return@Scaffold
        }
        val dictWords = words.value
        // Dictionary words come first and custom words follow. With 3 words and 2 custom words,
        // indices 0–2 are Word and 3–4 are CustomWord, which is the split the items block uses.
        val items: List<Any?> = dictWords + customWords.value
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = AppSpacing.base, vertical = AppSpacing.sm),
        ) {
            // The header is always the first item, ahead of every word row. It shows either the
            // not-found hint or the counts and actions.
            item {
                if (list.value == null) {
                    EmptyHint("找不到这个词单。")
                } else {
                    // With 3 dictionary words and 2 custom words this reads "5 词（词库 3 · 自建 2）".
                    Text(
                        "${items.size} 词（词库 ${dictWords.size} · 自建 ${customWords.value.size}）",
                        style = AppFont.caption,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Study and test routes carry only the dictionary word ids, so custom words
                    // are never part of them.
                    if (dictWords.isNotEmpty()) {
                        Button(
                            onClick = { navController.navigate(Screen.StudyWords.createRoute(dictWords.map { it.id })) },
                            modifier = Modifier.fillMaxWidth().padding(vertical = AppSpacing.sm),
                        ) { Text("学习这个词单") }
                        OutlinedButton(
                            onClick = { navController.navigate(Screen.TestWords.createRoute(dictWords.map { it.id })) },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("测试这个词单") }
                    }
                    // Shown only when the list holds no dictionary words and no custom words.
                    if (items.isEmpty()) EmptyHint("词单是空的。在词的详情页点「加入词单」。")
                }
            }
            // Keys come from listWordId for custom words and from id for dictionary words. The
            // content type is true for custom rows, so the two row layouts are kept apart.
            items(
                count = items.size,
                key = ItemKeyFunction({ it: Any? -> if (it is CustomWord) it.listWordId else (it as Word).id }, items),
                contentType = ItemContentTypeFunction({ it: Any? -> it is CustomWord }, items),
            ) { i ->
                if (i < dictWords.size) {
                    // WordItemContent returns a row lambda that is invoked with this scope and
                    // index. The trailing lambda adds the remove button for word w, which launches
                    // in the screen scope and reloads the shared holders.
                    WordItemContent(dictWords, navController) { w ->
                        TextButton(onClick = {
                            scope.launch {
                                removeWordAndReload(app, listId, w, isLoading, list, words, customStore, customWords)
                            }
                        }) { Text("移除", color = AppColors.rateAgain) }
                    }(this, i)
                } else {
                    // Custom rows receive every holder so their remove action can reload the whole
                    // screen.
                    CustomWordItemContent(items, scope, app, listId, customStore, isLoading, list, words, customWords)(this, i)
                }
            }
        }
    }

    // Copies the list into a local so the dialog title and the delete coroutine both work on one
    // non-null list, even if list.value changes later.
    val target = list.value
    if (showDeleteConfirm.value && target != null) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            title = { Text("删除词单「${target.name}」？") },
            text = { Text("词单里的词不会从词库删除。") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { deleteWordListAndClose(app, target, navController, showDeleteConfirm) }
                }) { Text("删除", color = AppColors.rateAgain) }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm.value = false }) { Text("取消") } },
        )
    }
}

/**
 * Reloads one list into the screen states: the list row, its dictionary words and its custom
 * words. isLoading is true for the duration.
 */
internal suspend fun loadWordListDetail(
    app: AppContainer,
    listId: Long,
    isLoading: MutableState<Boolean>,
    list: MutableState<WordList?>,
    words: MutableState<List<Word>>,
    customStore: CustomWordStore,
    customWords: MutableState<List<CustomWord>>,
) {
    // Set before the reads so the screen's loading check can see that a load is in progress.
    isLoading.value = true
    // The three reads run in order. The finally block clears isLoading even when a read throws,
    // and the exception still reaches the caller's coroutine.
    try {
        // A null result leaves list.value null, and the screen then shows the not-found hint once
        // loading ends.
        list.value = app.wordRepository.getWordListById(listId)
        words.value = app.wordRepository.getWordsForWordList(listId)
        customWords.value = customStore.inList(listId)
    } finally {
        isLoading.value = false
    }
}
