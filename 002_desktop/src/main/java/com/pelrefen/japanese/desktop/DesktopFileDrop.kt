/*
 * Wraps desktop window content in a drop target that imports a dragged vocabulary file and reports
 * the outcome in a dialog. A drop is checked in onDrop, which hands the first supported file to
 * importFile. That function parses the file on the IO dispatcher and passes the entries to
 * ImportService. Three remembered states are shared between the two: busy blocks a second import
 * while one runs, and summary or failure, once set, show the matching dialog until the user
 * dismisses it.
 */
package com.pelrefen.japanese.desktop

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.ApkgImporter
import com.pelrefen.japanese.platform.AppToast
import com.pelrefen.japanese.service.ApkgParser
import com.pelrefen.japanese.service.CsvImportParser
import com.pelrefen.japanese.service.ImportService
import com.pelrefen.japanese.service.ImportSummary

import java.awt.datatransfer.DataFlavor
import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Compared against a lowercased extension, so "Deck.APKG" counts; every supported type other than
 * apkg is parsed as delimited text.
 */
private val SUPPORTED_EXTENSIONS = setOf("apkg", "csv", "tsv", "txt")

/**
 * Desktop（桌面版）专用的「把文件拖进窗口就导入」外壳。
 *
 * 包在内容外面：拖进来一个 .apkg/.csv/.tsv/.txt 就当场导入并建成词单，
 * 结果弹窗里可一键「打开」该词单。
 */
@Composable
fun DesktopImportDropHost(
    container: AppContainer,
    onOpenList: (Long) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Coroutines launched from this scope are cancelled when the host leaves composition.
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val summary = remember { mutableStateOf<ImportSummary?>(null) }
    val failure = remember { mutableStateOf<String?>(null) }

    // Remembered so one target object lives across recompositions; it keeps the scope and state
    // holders captured on first composition.
    val target = remember {
        object : DragAndDropTarget {
            override fun onDrop(event: DragAndDropEvent): Boolean {
                // Any exception while reading the transferable, or data that is not a list,
                // becomes an empty list, so the drop is refused.
                val files = runCatching {
                    val transferable = event.awtTransferable
                    @Suppress("UNCHECKED_CAST")
                    transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<File>
                }.getOrNull().orEmpty()
                // Only the first supported file is imported: dropping a .png and a .csv together
                // imports the .csv and ignores the rest. Returning false tells Compose the drop
                // was not accepted.
                val file = files.firstOrNull { it.extension.lowercase() in SUPPORTED_EXTENSIONS }
                    ?: return false
                importFile(scope, busy, container, summary, failure, file)
                return true
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .dragAndDropTarget(
                shouldStartDragAndDrop = { event ->
                    runCatching {
                        // Drags that offer no file list, or whose data cannot be read, are never
                        // accepted.
                        event.awtTransferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                    }.getOrDefault(false)
                },
                target = target,
            ),
    ) {
        content()
    }

    // Confirm clears the dialog before navigating to the new list by its id.
    summary.value?.let { result ->
        AlertDialog(
            onDismissRequest = { summary.value = null },
            confirmButton = {
                TextButton(onClick = {
                    summary.value = null
                    onOpenList(result.listId)
                }) { Text("打开") }
            },
            dismissButton = {
                TextButton(onClick = { summary.value = null }) { Text("关闭") }
            },
            title = { Text("导入完成") },
            text = {
                Text(
                    "词单「${result.listName}」：${result.summaryText}\n\n" +
                        "「匹配」= 词库里已有，直接用词库的释义和例句；" +
                        "「自建」= 按牌组里写的保存在本机，没有上传。",
                )
            },
        )
    }
    failure.value?.let { message ->
        AlertDialog(
            onDismissRequest = { failure.value = null },
            confirmButton = {
                TextButton(onClick = { failure.value = null }) { Text("好") }
            },
            title = { Text("导入失败") },
            text = { Text(message) },
        )
    }
}

private fun importFile(
    scope: CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    container: AppContainer,
    summary: androidx.compose.runtime.MutableState<ImportSummary?>,
    failure: androidx.compose.runtime.MutableState<String?>,
    file: File,
) {
    // A drop that arrives while an import is running is ignored, even though onDrop has already
    // returned true.
    if (busy.value) return
    busy.value = true
    AppToast.show("正在导入 ${file.name}…")
    scope.launch {
        val result = runCatching {
            // File reading, parsing and import work run off the UI thread; the state writes below
            // happen back on the scope's context.
            withContext(Dispatchers.IO) {
                val service = ImportService(container)
                if (file.extension.lowercase() == "apkg") {
                    val parsed = ApkgImporter.parse(file)
                    when (parsed) {
                        is ApkgParser.Result.Success ->
                            service.importEntries(parsed.entries, parsed.deckName, "import_apkg")
                        is ApkgParser.Result.Failure -> throw IllegalStateException(parsed.message)
                    }
                } else {
                    val text = file.readText(Charsets.UTF_8)
                    // Blank rows are discarded. If nothing remains, error throws an
                    // IllegalStateException that runCatching turns into the failure dialog's text.
                    val entries = CsvImportParser.parse(text).entries.filter { !it.isBlank }
                    if (entries.isEmpty()) {
                        error("文件里没有识别到词条（每行：表记, 读音, 释义）")
                    }
                    // The list takes the file's base name, so "n5.csv" becomes a list named "n5".
                    service.importEntries(entries, file.nameWithoutExtension, "import_csv")
                }
            }
        }
        // busy is cleared whether the import succeeded or failed, so the next drop can start.
        busy.value = false
        // A failure without a message falls back to a generic text.
        result.onSuccess { summary.value = it }
            .onFailure { failure.value = it.message ?: "导入失败" }
    }
}
