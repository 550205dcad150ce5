/*
 * Word-sheet PDF export: pick where the words come from (the target level, favourites, mistakes or
 * the level's learned words) and a layout, then save the PDF to Downloads. After a save the user
 * may share the same file. The work is done by exportPdfToDownloads and sharePdfFile.
 */
package com.pelrefen.japanese.ui.social

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.platform.LocalPlatformContext
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.launch

/**
 * The whole screen's state is held in remembered holders local to this composition. The word list
 * reloads when the source changes, and the save and share steps receive the holders themselves so
 * they can read and write them.
 */
@Composable
fun PdfExportScreen(navController: NavController) {
    val app = AppContainer.instance
    val context = LocalPlatformContext.current
    val scope = rememberCoroutineScope()
    // The target level is read from the "settings" prefs once, when the screen is first composed,
    // with "N5" used when it is absent or null. A change made elsewhere only shows after the
    // screen is composed again.
    val currentLevel = remember { app.prefs("settings").getString("jlpt_target", "N5") ?: "N5" }
    val source = remember { mutableStateOf(WordSource.CURRENT_LEVEL) }
    val selectedTemplate = remember { mutableStateOf(PdfTemplate.COMPARISON) }
    val words = remember { mutableStateOf<List<Word>>(emptyList()) }
    val lastGeneratedFile = remember { mutableStateOf<java.io.File?>(null) }
    val lastGeneratedFileName = remember { mutableStateOf("") }
    val isGenerating = remember { mutableStateOf(false) }
    val showShareDialog = remember { mutableStateOf(false) }

    // Runs on first composition and again on each source change. A newer source cancels a load
    // still running for the old one.
    LaunchedEffect(source.value) {
        val repo = app.wordRepository
        // Any failure while loading becomes an empty list, which also disables the save button
        // below.
        words.value = runCatching {
            when (source.value) {
                // The current level is capped at 2000 words.
                WordSource.CURRENT_LEVEL -> repo.getWordsByLevel(currentLevel, 2000)
                WordSource.FAVORITES -> repo.getFavoriteWords()
                WordSource.MISTAKES -> repo.getMistakeWords()
                // Studied words are fetched in random order and then sorted by id, so the count
                // and export order stay stable across reloads.
                WordSource.ALL_LEARNED -> repo.getStudiedWordsRandom(currentLevel, 2000).sortedBy { it.id }
            }
        }.getOrDefault(emptyList())
        // A new word set makes the last file stale.
        lastGeneratedFile.value = null
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("导出 PDF", style = AppFont.heading) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(AppSpacing.base),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
        ) {
            Text("词汇来源", style = AppFont.titleMedium)
            // One chip per source. The current-level chip's label is prefixed with the level, e.g.
            // "N4 " followed by the source label.
            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                WordSource.entries.forEach { s ->
                    FilterChip(
                        selected = source.value == s,
                        onClick = { source.value = s },
                        label = { Text(if (s == WordSource.CURRENT_LEVEL) "$currentLevel ${s.label}" else s.label) },
                    )
                }
            }
            // Shows the size of whatever the last load produced, so it reads 0 after a failed
            // load.
            Text("共 ${words.value.size} 个单词", style = AppFont.caption, color = AppColors.textSecondary)
            Text("版式", style = AppFont.titleMedium)
            // One card per template. Clicking either the card or its radio button selects it.
            PdfTemplate.entries.forEach { t ->
                Card(Modifier.fillMaxWidth().clickable { selectedTemplate.value = t }) {
                    Row(Modifier.padding(AppSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                        // The radio button sets the template itself, because its own click is
                        // handled separately from the card's.
                        RadioButton(selected = selectedTemplate.value == t, onClick = { selectedTemplate.value = t })
                        Column {
                            Text(t.label, style = AppFont.body)
                            Text(t.description, style = AppFont.caption, color = AppColors.textSecondary)
                        }
                    }
                }
            }
            // `isGenerating` is set before the coroutine starts, so the button disables on this
            // click. The export call gets the holders for the file, file name, progress flag and
            // dialog flag so it can update them.
            Button(
                onClick = {
                    isGenerating.value = true
                    scope.launch {
                        exportPdfToDownloads(
                            currentLevel, selectedTemplate, context, words, lastGeneratedFile,
                            isGenerating, lastGeneratedFileName, showShareDialog,
                        )
                    }
                },
                enabled = !isGenerating.value && words.value.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (isGenerating.value) "生成中..." else "保存到下载目录") }
        }
    }

    // This screen only ever sets the flag back to false. The one holder that can raise it is the
    // one handed to `exportPdfToDownloads`.
    if (showShareDialog.value) {
        AlertDialog(
            onDismissRequest = { showShareDialog.value = false },
            title = { Text("PDF 已保存") },
            text = { Text(lastGeneratedFileName.value) },
            confirmButton = {
                TextButton(onClick = {
                    showShareDialog.value = false
                    scope.launch {
                        // The dialog is closed before sharing starts. Sharing gets the same
                        // template, level and words, plus the holders for the last file and its
                        // name.
                        sharePdfFile(selectedTemplate, context, currentLevel, lastGeneratedFile, words, lastGeneratedFileName)
                    }
                }) { Text("分享") }
            },
            dismissButton = { TextButton(onClick = { showShareDialog.value = false }) { Text("完成") } },
        )
    }
}
