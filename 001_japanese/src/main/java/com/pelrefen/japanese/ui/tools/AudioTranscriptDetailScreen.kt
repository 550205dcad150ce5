/*
 * Shows one stored audio transcript by its id and lets the user copy, share, export as SRT, delete
 * it, or send its text to the word extractor. The screen keeps no copy of its own: it collects the
 * store's transcript list and looks the id up again on every recomposition. If the record is
 * removed, the page turns into a "deleted" notice instead of failing. The top-bar menu, the bottom
 * button and the delete dialog all appear only when the transcript is found, so Header, SegmentRow
 * and saveSrt always get a non-null transcript.
 */
package com.pelrefen.japanese.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ManageSearch
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.AppToast
import com.pelrefen.japanese.service.transcribe.AudioTranscript
import com.pelrefen.japanese.ui.components.GradientButton
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import java.io.File

// 一次转写记录的详情页 —— 读/导/跳/删。

@Composable
fun AudioTranscriptDetailScreen(navController: NavController, transcriptId: String) {
    val c = AppContainer.instance
    val store = c.audioTranscription.store
    // Collecting as state makes the screen recompose whenever the store publishes a new list,
    // including right after a delete.
    val all by store.transcripts.collectAsState()
    // This is null when no transcript has this id, for example just after store.delete. Every
    // branch below checks for that before it uses t.
    val t = all.firstOrNull { it.id == transcriptId }

    // Both flags are remembered only for this composition, so the menu and the dialog start closed
    // each time the screen is entered.
    var menuOpen by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(t?.title ?: "转写", maxLines = 1, style = AppFont.heading) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    if (t != null) {
                        Box {
                            IconButton(onClick = { menuOpen = true }) {
                                Icon(Icons.Filled.MoreVert, contentDescription = "更多")
                            }
                            // Each item closes the menu first, so the menu does not stay open
                            // behind the toast, share sheet or dialog that follows.
                            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                DropdownMenuItem(
                                    text = { Text("复制全文") },
                                    onClick = { menuOpen = false; c.actions.copyToClipboard(t.plainText); AppToast.show("已复制全文") },
                                )
                                DropdownMenuItem(
                                    text = { Text("分享（带时间）") },
                                    onClick = { menuOpen = false; c.actions.shareText(t.timestampedText, t.title) },
                                )
                                // saveSrt is a plain function called directly from the click, so
                                // the file write and the hand-off run on the UI thread.
                                DropdownMenuItem(
                                    text = { Text("存为 SRT 字幕") },
                                    onClick = { menuOpen = false; saveSrt(t) },
                                )
                                HorizontalDivider()
                                // Delete only raises the confirmation flag. The store is not
                                // touched until the dialog's confirm button is pressed.
                                DropdownMenuItem(
                                    text = { Text("删除", color = AppColors.rateAgain) },
                                    onClick = { menuOpen = false; confirmDelete = true },
                                )
                            }
                        }
                    }
                },
            )
        },
        bottomBar = {
            if (t != null) {
                Surface(tonalElevation = 2.dp) {
                    Box(
                        modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = AppSpacing.base, vertical = AppSpacing.sm),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The TextExtractor route is navigated to without arguments, so the
                        // transcript's plainText goes into ExtractorHandoff first.
                        GradientButton(
                            "从这段里挑生词",
                            onClick = {
                                ExtractorHandoff.put(t.plainText)
                                navController.navigate(Screen.TextExtractor.route)
                            },
                            modifier = Modifier.widthIn(max = 600.dp).fillMaxWidth(),
                            icon = Icons.AutoMirrored.Filled.ManageSearch,
                        )
                    }
                }
            }
        },
    ) { padding ->
        if (t == null) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("这段转写已经删除了。", color = AppColors.textSecondary, style = AppFont.body)
            }
        } else {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
                // The selection container wraps the whole list, so a selection can run across the
                // header and the segment texts.
                SelectionContainer {
                    LazyColumn(
                        modifier = Modifier.widthIn(max = 640.dp).fillMaxSize(),
                        contentPadding = PaddingValues(AppSpacing.base),
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
                    ) {
                        // The header is the first list item, so it scrolls away with the segments
                        // instead of staying pinned.
                        item { Header(t) }
                        // There is one row per segment, in stored order. The index is not used.
                        itemsIndexed(t.segments) { _, seg ->
                            SegmentRow(seg)
                        }
                    }
                }
            }
        }
    }

    // Delete confirmation
    if (confirmDelete && t != null) {
        // Confirm clears the flag, deletes by id, then pops back. The delete also makes t null on
        // the next recomposition, which alone would hide this dialog and show the deleted notice.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    store.delete(t.id)
                    navController.popBackStack()
                }) { Text("删除", color = AppColors.rateAgain) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
            title = { Text("删除这条转写？") },
        )
    }
}

@Composable
private fun Header(t: AudioTranscript) {
    Column(Modifier.padding(bottom = AppSpacing.xs), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(t.title, style = AppFont.heading.copy(fontSize = 17.sp))
        // The summary line shows the duration formatted by AudioTranscript.clock, the segment
        // count and characterCount, for example "clock(duration) · 12 句 · 340 字".
        Text(
            "${AudioTranscript.clock(t.duration)} · ${t.segments.size} 句 · ${t.characterCount} 字",
            color = AppColors.textSecondary,
            style = AppFont.caption,
        )
        Text(
            engineNote(t.engine),
            color = AppColors.textPlaceholder,
            style = AppFont.caption.copy(fontSize = 11.sp),
        )
    }
}

/**
 * Only the exact engine string "ANDROID_ON_DEVICE" gets the on-device note, which also warns about
 * numbers. Any other value gets the generic machine-transcription note.
 */
private fun engineNote(engine: String): String =
    if (engine == "ANDROID_ON_DEVICE") "由手机系统的离线语音识别在本机转写，可能有错字，人名、地名、同音词、数字尤其容易错。"
    else "机器转写，可能有错字，人名、地名、同音词尤其容易错。"

@Composable
private fun SegmentRow(seg: AudioTranscript.Segment) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
    ) {
        // The start-time column has a 40dp minimum width and monospace digits, so the segment
        // texts line up. The 3dp top padding lowers the smaller caption to sit level with the
        // first 16sp body line.
        Text(
            AudioTranscript.clock(seg.start),
            modifier = Modifier.widthIn(min = 40.dp).padding(top = 3.dp),
            color = AppColors.textPlaceholder,
            style = AppFont.caption.copy(fontFamily = FontFamily.Monospace, fontSize = 11.sp),
        )
        Text(seg.text, style = AppFont.body.copy(fontSize = 16.sp, lineHeight = 24.sp))
    }
}

/**
 * Exports the transcript's srt text to Downloads through a temporary cache file and reports the
 * result in a toast.
 */
private fun saveSrt(t: AudioTranscript) {
    val c = AppContainer.instance
    // Slashes, backslashes, colon, asterisk, question mark, quote, angle brackets and pipe each
    // become an underscore, so the title "a/b:c" gives "a_b_c.srt".
    val name = t.title.replace(Regex("[/\\\\:*?\"<>|]"), "_")
    val tempFile = File(c.cacheDir, "$name.srt")
    // runCatching turns a failed write or a throwing saveToDownloads into false, so the user sees
    // the failure toast instead of a crash.
    val saved = runCatching {
        tempFile.writeText(t.srt)
        c.actions.saveToDownloads(tempFile, "$name.srt", "application/x-subrip")
    }.getOrDefault(false)
    // The cache copy is deleted whether or not the save worked, so saveToDownloads must be done
    // with the file by the time it returns.
    tempFile.delete()
    AppToast.show(if (saved) "已存到「下载 / 银妆日语」" else "保存失败")
}
