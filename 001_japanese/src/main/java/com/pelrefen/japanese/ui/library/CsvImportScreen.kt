/*
 * Lets the user import a word list from a local CSV or plain-text document. The text arrives
 * either from the file picker or by typing into the editor, and it is parsed on demand, previewed,
 * named and committed. All state lives in CsvImportViewModel's uiState, which the screen only
 * reads. Every action goes back through a view-model call: setFile, setText, parse,
 * setListName, import_ or reset. The screen has two modes chosen by state.summary: the input
 * form while it is null, and ResultCard once an import has finished. PreviewCard and ResultCard
 * only render what they are given.
 */
package com.pelrefen.japanese.ui.library

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.pelrefen.japanese.platform.isDesktop
import com.pelrefen.japanese.platform.rememberImportFilePicker
import com.pelrefen.japanese.service.ImportSummary
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * 从本地个人文档（CSV / 文本）导入词单。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CsvImportScreen(
    navController: NavController,
    viewModel: CsvImportViewModel = viewModel(factory = viewModelFactory { initializer { CsvImportViewModel() } })
) {
    // collectAsState turns the view model's uiState into Compose state, so each emitted
    // CsvImportUiState recomposes the screen; the screen keeps no copy of its own.
    val state by viewModel.uiState.collectAsState()

    // 选中文件后把文件名和文本交给 viewModel。
    val pickFile = rememberImportFilePicker { picked ->
        if (picked != null) viewModel.setFile(picked.name, picked.text)
    }

    // Scaffold's inner padding is applied before verticalScroll, so the scroll viewport starts
    // below the top bar. The later horizontal and extra bottom padding sit inside the scrolled
    // content and scroll with it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回",
                            tint = MaterialTheme.colorScheme.onSurface)
                    }
                },
                actions = {
                    if (state.rawText.isNotBlank()) {
                        // Re-parse appears in the top bar under the same non-blank rawText
                        // condition that enables the main parse button, so the two appear and
                        // disable together.
                        TextButton(onClick = { viewModel.parse() }) { Text("重新解析") }
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AppSpacing.base, vertical = AppSpacing.base)
                .padding(bottom = AppSpacing.xxxl),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.lg)
        ) {
            val summary = state.summary
            // A non-null summary means an import has finished, so the whole form is replaced by
            // ResultCard. The form comes back only when the state's summary is null again.
            if (summary != null) {
                // onOpen builds the detail route from summary.listId, so navigation goes to the
                // list that this import produced.
                ResultCard(
                    summary = summary,
                    onOpen = { navController.navigate(Screen.WordListDetail.createRoute(summary.listId)) },
                    onAgain = remember(viewModel) { CsvImportResetAction(viewModel) }
                )
            } else {
                // ── 说明 ──
                Text(
                    text = "CSV / 文本，每行一条：表记, 读音, 释义。逗号或 Tab 分隔，第一行可以是表头。",
                    style = AppFont.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // ── 1. 输入：选文件或直接粘贴/编辑文本 ──
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                ) {
                    // Picking a file does not parse it: the picker callback only hands the name
                    // and text to setFile, and a null pick is ignored.
                    OutlinedButton(
                        onClick = { pickFile() },
                        shape = RoundedCornerShape(AppRadius.sm),
                    ) {
                        Icon(
                            Icons.Filled.FileOpen,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                        )
                        Spacer(Modifier.width(AppSpacing.sm))
                        // Shows the picked file's name once state.fileName is set, and the default
                        // label until then.
                        Text(state.fileName ?: "选择文件")
                    }
                }

                // Edits go through setText, so the box always shows state.rawText, whether
                // it came from a file or was typed. Changes take effect only after the next parse.
                OutlinedTextField(
                    value = state.rawText,
                    onValueChange = remember(viewModel) { CsvImportSetTextAction(viewModel) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 160.dp),
                    placeholder = {
                        Text(
                            "勿/body/からだ\n教える, おしえる, 教导\n…",
                            color = AppColors.textPlaceholder,
                            style = AppFont.caption
                        )
                    },
                    textStyle = AppFont.jpBody.copy(fontSize = 14.sp),
                    shape = RoundedCornerShape(AppRadius.sm)
                )

                // Disabled while rawText is blank, including whitespace-only text, so parse is
                // never called from here with nothing to read.
                Button(
                    onClick = remember(viewModel) { CsvImportParseAction(viewModel) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = state.rawText.isNotBlank(),
                    shape = RoundedCornerShape(AppRadius.sm),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AppColors.primaryLight,
                        contentColor = AppColors.primary
                    )
                ) { Text("解析文档") }

                // An error from the view model is shown under the parse button and does not hide
                // the preview section below.
                state.error?.let {
                    Text(text = it, color = AppColors.rateAgain, style = AppFont.caption)
                }

                // ── 2. 预览 + 词单名 + 导入 ──
                val parsed = state.parsed
                // The preview, name field and import button appear only after a parse produced a
                // Result with at least one entry. A Result with an empty entry list shows none of
                // them.
                if (parsed != null && state.entries.isNotEmpty()) {
                    PreviewCard(state, parsed)

                    OutlinedTextField(
                        value = state.listName,
                        onValueChange = remember(viewModel) { CsvImportSetListNameAction(viewModel) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("词单名") },
                        shape = RoundedCornerShape(AppRadius.sm)
                    )

                    // Disabled while isImporting, so a second commit cannot start while one is
                    // running.
                    Button(
                        onClick = remember(viewModel) { CsvImportImportAction(viewModel) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.isImporting,
                        shape = RoundedCornerShape(AppRadius.sm),
                        colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary)
                    ) {
                        // The spinner replaces the upload icon for as long as the import runs; the
                        // label beside it stays.
                        if (state.isImporting) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = androidx.compose.ui.graphics.Color.White,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Icon(Icons.Filled.UploadFile, contentDescription = null, modifier = Modifier.size(16.dp))
                        }
                        Spacer(Modifier.width(AppSpacing.sm))
                        // Blank entries are left out of the count, so 10 parsed entries of which 2
                        // are blank give the label 8.
                        val n = state.entries.count { !it.isBlank }
                        Text("导入 $n 条", color = androidx.compose.ui.graphics.Color.White)
                    }
                }

                // isDesktop picks the .apkg hint: on desktop the window accepts a dropped deck
                // file, while other platforms are pointed to the desktop version or a web page.
                Text(
                    text = if (isDesktop)
                        "有 Anki 牌组？把 .apkg 文件直接拖进这个窗口即可，文件不会上传。"
                    else
                        "有 Anki 牌组？桌面版把 .apkg 拖进窗口即可，或打开 jp-study.example/import",
                    style = AppFont.caption,
                    color = AppColors.textPlaceholder
                )

                Text(
                    text = "导入的词单只有你自己能看到；匹配上词库的词直接用词库的释义和例句，没匹配上的按你写的保存在本机。",
                    style = AppFont.caption,
                    color = AppColors.textPlaceholder
                )
            }
        }
    }
}

/**
 * Takes the whole UI state and the parser Result. Counts and preview rows come from state; the
 * delimiter and header detection come from parsed.
 */
@Composable
private fun PreviewCard(state: CsvImportUiState, parsed: com.pelrefen.japanese.service.CsvImportParser.Result) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AppRadius.sm),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline)
    ) {
        Column(modifier = Modifier.padding(AppSpacing.base), verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            // Only tab, semicolon and full-width comma get their own label. Any other delimiter
            // character, including the ASCII comma, is labelled as a comma.
            val delimLabel = when (parsed.delimiter) {
                '\t' -> "Tab"
                ';' -> "分号"
                '，' -> "全角逗号"
                else -> "逗号"
            }
            // Counts non-blank entries the same way as the import button. It appends the header
            // note only when the parser reported a header row.
            Text(
                text = "识别到 ${state.entries.count { !it.isBlank }} 条 · $delimLabel 分隔" +
                    (if (parsed.hadHeader) " · 含表头" else ""),
                style = AppFont.body.copy(fontWeight = FontWeight.Medium)
            )
            // Each preview row uses fixed widths for surface and reading so the columns line up. A
            // missing reading or meaning shows a dash, and the meaning is cut to one line.
            state.previewRows.forEach { e ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = e.surface,
                        modifier = Modifier.width(110.dp),
                        style = AppFont.jpBody
                    )
                    Text(
                        text = e.reading ?: "—",
                        modifier = Modifier.width(90.dp),
                        style = AppFont.caption,
                        color = AppColors.primary
                    )
                    Text(
                        text = e.meaning ?: "—",
                        modifier = Modifier.weight(1f),
                        style = AppFont.caption,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1
                    )
                }
            }
            // The remainder is entries.size minus 5 and counts blank entries too. So with 8
            // entries, one of them blank, it reads 3 more while the summary line above reports 7.
            if (state.entries.size > 5) {
                Text(
                    text = "…还有 ${state.entries.size - 5} 条",
                    style = AppFont.caption,
                    color = AppColors.textPlaceholder
                )
            }
        }
    }
}

/**
 * Renders the ImportSummary and passes both buttons to callbacks supplied by CsvImportScreen.
 */
@Composable
private fun ResultCard(summary: ImportSummary, onOpen: () -> Unit, onAgain: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AppRadius.md),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline)
    ) {
        Column(
            modifier = Modifier.padding(AppSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = "导入完成", style = AppFont.heading)
            // summaryText is shown exactly as ImportSummary supplies it; this card adds no
            // formatting.
            Text(
                text = summary.summaryText,
                style = AppFont.title.copy(fontSize = 20.sp),
                color = AppColors.primary
            )
            Text(
                text = "词单「${summary.listName}」共 ${summary.total} 词",
                style = AppFont.body,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = "「匹配」= 词库里已有，直接用词库的释义和例句；「自建」= 按你写的保存在本机。",
                style = AppFont.caption,
                color = AppColors.textPlaceholder
            )
            Button(
                onClick = onOpen,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(AppRadius.sm),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary)
            ) { Text("去复习", color = androidx.compose.ui.graphics.Color.White) }
            // onAgain calls reset in the caller; what that clears is decided by the view model.
            TextButton(onClick = onAgain) { Text("再导入一份") }
        }
    }
}
