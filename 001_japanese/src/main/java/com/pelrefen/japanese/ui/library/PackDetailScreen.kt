/*
 * One word pack: its name, description and word count, a button that studies the pack's words,
 * and the words themselves, each opening its detail page.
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
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.WordPack
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * The pack and its words are loaded once for each packId straight from AppContainer's word
 * repository. A spinner shows until both loads finish, after which the list is drawn.
 */
@Composable
fun PackDetailScreen(navController: NavController, packId: Long) {
    val app = AppContainer.instance
    // Each state holder is keyed on packId, so opening a different pack resets all three and shows
    // the spinner again.
    var loaded by remember(packId) { mutableStateOf(false) }
    var pack by remember(packId) { mutableStateOf<WordPack?>(null) }
    var words by remember(packId) { mutableStateOf<List<Word>>(emptyList()) }

    // The pack is fetched first, then its words. loaded becomes true only after both finish, so
    // the screen never shows a pack with an empty word list left over from before the load.
    LaunchedEffect(packId) {
        pack = app.wordRepository.getPackById(packId)
        words = app.wordRepository.getWordsForPack(packId)
        loaded = true
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(pack?.let { (it.iconEmoji ?: "") + " " + it.name } ?: "词包", style = AppFont.heading) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { padding ->
        if (!loaded) {
            // return@Scaffold leaves the content lambda here, so the list below is not built until
            // loading is done.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            return@Scaffold
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = AppSpacing.base, vertical = AppSpacing.sm),
        ) {
            item {
                val p = pack
                // If the pack is null after loading, the not-found hint is shown. The word rows
                // below still use whatever getWordsForPack returned.
                if (p == null) {
                    EmptyHint("找不到这个词包。")
                } else {
                    p.description?.let { Text(it, style = AppFont.body, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    // The count is the number of words actually loaded, not a stored pack field.
                    Text("${p.category} · ${words.size} 词", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The study button is hidden for an empty pack. It passes every loaded word
                    // id, in list order, to the StudyWords route.
                    if (words.isNotEmpty()) {
                        Button(
                            onClick = { navController.navigate(Screen.StudyWords.createRoute(words.map { it.id })) },
                            modifier = Modifier.fillMaxWidth().padding(vertical = AppSpacing.sm),
                        ) { Text("学习这个词包") }
                    }
                }
            }
            items(
                count = words.size,
                key = ItemKeyFunction({ w: Word -> w.id }, words),
                contentType = ItemContentTypeFunction(DefaultItemKey, words),
            ) { i ->
                WordItemContent(words, navController) {}(this, i)
            }
        }
    }
}
