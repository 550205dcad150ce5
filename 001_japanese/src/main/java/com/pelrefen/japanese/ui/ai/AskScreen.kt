/*
 * Renders the Japanese Q&A chat screen from one AskViewModel, whose single ui state drives
 * everything shown. User actions call view-model methods directly, and the screen only reads the
 * resulting state back. The scaffold body is askScreenContent: the gate view, or the answer card
 * or composer above the history list. Toast and error messages are
 * passed back to the view model's consume methods when dismissed. Study time is flushed when the
 * screen stops and when it leaves composition.
 */
package com.pelrefen.japanese.ui.ai

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.outlined.ChatBubble
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.pelrefen.japanese.data.exam.AskAnswer
import com.pelrefen.japanese.domain.model.AskPersona
import com.pelrefen.japanese.platform.LocalPlatformContext
import com.pelrefen.japanese.platform.rememberImageSourcePicker
import com.pelrefen.japanese.ui.components.MarkdownBlocks
import com.pelrefen.japanese.ui.components.MarkdownText
import com.pelrefen.japanese.ui.exam.ExamCard
import com.pelrefen.japanese.ui.exam.ExamCardDivider
import com.pelrefen.japanese.ui.exam.ExamPrimaryButton
import com.pelrefen.japanese.ui.exam.ExamRowsCard
import com.pelrefen.japanese.ui.exam.ExamScaffold
import com.pelrefen.japanese.ui.exam.ExamSecondaryButton
import com.pelrefen.japanese.ui.exam.ExamSectionTitle
import com.pelrefen.japanese.ui.exam.ExamStateView
import com.pelrefen.japanese.ui.exam.ExamSubjectRow
import com.pelrefen.japanese.ui.exam.ExamToast
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import com.pelrefen.japanese.ui.theme.Coral

// The AskScreen composable wires its view model, effects, toast, error dialog and scaffold together.
@Composable
fun AskScreen(
    onBack: () -> Unit,
    viewModel: AskViewModel = viewModel { AskViewModel() },
) {
    // collectAsState turns the view model's flow into Compose state, so each new value recomposes
    // this function.
    val uiState = viewModel.ui.collectAsState()
    val context = LocalPlatformContext.current

    // The picker hands the picked image to addImage, and the returned launcher goes to the
    // composer as onPickImage.
    val pickImage = rememberImageSourcePicker(title = "添加图片") { picked ->
        viewModel.addImage(picked)
    }

    // Keyed on Unit, so load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    // Flushing both on ON_STOP and on dispose covers backgrounding the app and leaving the screen.
    // When both happen, flushStudyTime is called twice.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { viewModel.flushStudyTime() }
    DisposableEffect(Unit) { AskScreenDisposeEffect(viewModel) }

    val ui = uiState.value
    ExamToast(message = ui.toast, onDismiss = viewModel::consumeToast)
    // The dialog stays up while errorMessage is non-null, and both an outside dismissal and the
    // button call consumeError.
    ui.errorMessage?.let { msg ->
        AlertDialog(
            onDismissRequest = viewModel::consumeError,
            confirmButton = { AskScreenErrorButton(viewModel) },
            title = { Text("提示") },
            text = { Text(msg, fontWeight = FontWeight.SemiBold) },
        )
    }

    ExamScaffold(title = "日语问答", onBack = onBack) { padding ->
        askScreenContent(viewModel, uiState, pickImage, padding)
    }
}

/*
 * Renders the ask screen from an AskUi state. When the gate is ready, a scrollable column shows
 * either the answer card or the composer, then the history list. Otherwise a shared exam state
 * view covers the login, intro, closed and retry cases. User actions go straight to AskViewModel
 * method references, so the composable keeps no state of its own apart from the scroll position.
 */
// Screen body laid out inside the scaffold: the answer or input area, the history list,
// the loading state, and the submitting overlay.
@Composable
private fun askScreenContent(
    viewModel: AskViewModel,
    uiState: State<AskUi>,
    pickImage: () -> Unit,
    padding: PaddingValues,
) {
    // Reading through the delegate inside composition subscribes to the State, so the body
    // recomposes whenever a new AskUi is published.
    val ui by uiState
    Box(Modifier.fillMaxSize().padding(padding)) {
        if (ui.gate.isReady()) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.lg),
            ) {
                val answer = ui.answer
                // A non-null answer replaces the composer, so the input area and the answer are
                // never shown together.
                if (answer != null) {
                    ExamCard { AnswerCardContent(answer, onAskAnother = viewModel::askAnother) }
                } else {
                    Composer(ui = ui, viewModel = viewModel, onPickImage = pickImage)
                }
                // History sits outside the answer branch, so it is listed under both the answer
                // card and the composer.
                History(
                    items = ui.history,
                    onOpen = viewModel::show,
                    onDelete = viewModel::delete,
                )
                // Trailing space keeps the last history item from ending flush against the bottom
                // of the scroll area.
                Spacer(Modifier.height(AppSpacing.xl))
            }
        } else {
            // Any gate state other than ready lands here, and retrying calls viewModel.load.
            ExamStateView(
                state = ui.gate,
                loginPrompt = "登录后可以提问",
                intro = "学日语遇到的语法、句子、文章问题，拍张图或打几个字发过来。",
                closedTitle = "问答暂未开放",
                onRetry = viewModel::load,
            )
        }

        // The overlay is the Box's last child, so it draws on top of whichever branch is shown and
        // dims the whole padded area.
        if (ui.submitting) {
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = Color.White)
                    Spacer(Modifier.height(AppSpacing.md))
                    Text("正在思考…", color = Color.White, style = AppFont.body)
                }
            }
        }
    }
}

/*
 * Draws the question composer for the ask screen: a persona header, quick actions, the text field
 * with a character counter, image thumbnails, a quota wall and the submit button. Every value
 * shown comes from the AskUi snapshot, and every user action goes back through AskViewModel or the
 * onPickImage callback, so the screen changes only when the caller recomposes it with a new
 * snapshot. The only state held here is whether the style-contrast sheet is open.
 */
@Composable
private fun Composer(
    ui: AskUi,
    viewModel: AskViewModel,
    onPickImage: () -> Unit,
) {
    // Kept in remember rather than in the view model, so the sheet closes again whenever this
    // composable leaves composition.
    val showStyleContrastState = remember { mutableStateOf(false) }
    var showStyleContrast by showStyleContrastState
    Column(
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        PersonaHeader()

        // The row is enabled when the view model allows submitting or when the field is empty.
        // Once text is typed and canSubmit is false, the quick actions are disabled along with the
        // submit button.
        QuickActionRow(
            enabled = ui.canSubmit || ui.text.isBlank(),
            onStyleContrast = { showStyleContrast = true },
        )

        if (showStyleContrast) {
            // Choosing a prompt closes the sheet, replaces whatever the user had typed with the
            // templated question, and submits at once.
            StyleContrastSheet(
                onSubmitPrompt = { input -> submitStyleContrast(viewModel, showStyleContrastState, input) },
                onDismiss = { showStyleContrast = false },
            )
        }

        // The field stays editable while the service is unavailable; only this notice appears.
        if (!ui.status.isAvailable) {
            Notice("问答服务暂时不可用，稍后再试。你打的字会自动存在本地。")
        }

        // Input is not truncated to the limit. Instead, the counter below turns rateAgain-coloured
        // once the text passes it; for example, with a limit of 500, 501 characters show "501 /
        // 500" in that colour.
        OutlinedTextField(
            value = ui.text,
            onValueChange = { onInputChange(viewModel, it) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("把题目、你的答案或疑问告诉我", color = Color.Gray) },
            minLines = 4,
            shape = RoundedCornerShape(AppRadius.sm),
        )
        // 字数计数
        Text(
            "${ui.text.length} / ${ui.status.maxCharCount}",
            modifier = Modifier.fillMaxWidth(),
            color = if (ui.text.length > ui.status.maxCharCount)
                AppColors.rateAgain else AppColors.textPlaceholder,
            fontSize = 11.sp,
            textAlign = TextAlign.End,
        )

        // 图片
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Thumbnails appear in list order, and each remove icon deletes its own image by id
            // rather than by position.
            ui.images.forEach { img ->
                Box(contentAlignment = Alignment.TopStart) {
                    Image(
                        bitmap = img.thumbnail,
                        contentDescription = null,
                        modifier = Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(AppRadius.sm)),
                        contentScale = ContentScale.Crop,
                    )
                    // Drawn over the top-end corner of the 72dp thumbnail, with a half-transparent
                    // black disc so the white icon stays visible on any image.
                    Icon(
                        Icons.Filled.Cancel,
                        contentDescription = "删除",
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(20.dp)
                            .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
                            .clickable { viewModel.removeImage(img.id) },
                        tint = Color.White,
                    )
                }
            }
            // The add tile shows only while there is room for another image. With a limit of 3, it
            // disappears once the third image is added and comes back after one is removed.
            if (ui.images.size < ui.status.maxImageCount) {
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(RoundedCornerShape(AppRadius.sm))
                        .background(AppColors.bgInset)
                        .clickable(enabled = !ui.preparingImage) { onPickImage() },
                    contentAlignment = Alignment.Center,
                ) {
                    // While an image is being prepared, the tile shows a spinner and its click is
                    // disabled, so a second pick cannot start before the first one finishes.
                    if (ui.preparingImage) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                Icons.Filled.Add,
                                contentDescription = null,
                                tint = AppColors.textSecondary,
                            )
                            Text(
                                "图片",
                                color = AppColors.textSecondary,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
            }
        }
        // The hint reads the same maxImageCount that hides the add tile, so the two always agree.
        Text(
            "可以拍课本或截图，最多 ${ui.status.maxImageCount} 张",
            color = AppColors.textPlaceholder,
            fontSize = 11.sp,
        )

        // The wall only adds a message; submitting is still controlled by ui.canSubmit.
        if (ui.quotaBlocked) {
            QuotaWall(ui.quotaHint)
        }

        // The label switches to the thinking text while ui.submitting is true. The remaining-quota
        // line below is drawn only when ui.remainingLine is non-null.
        ExamPrimaryButton(
            title = if (ui.submitting) "正在思考…" else "提问",
            enabled = ui.canSubmit,
            onClick = viewModel::submit,
        )

        // 剩余额度行
        ui.remainingLine?.let { t ->
            Text(
                text = t,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = AppFont.caption,
            )
        }
    }
}

/*
 * Compose building blocks for an ask screen: a one-chip quick-action row, a plain notice banner, a
 * quota wall and a card that renders one AskAnswer. AnswerCard is the main path. It shows the
 * question, then either per-option breakdowns or a bulleted points list. After that come the
 * translate panel, keywords, grammar, example and advice, each only when its field has content. It
 * ends with a cost footer and a button that hands control back through onAskAnother.
 */
/**
 * A single pill chip; when enabled is false, taps are ignored but the chip is still drawn with the
 * same colours.
 */
@Composable
private fun QuickActionRow(enabled: Boolean, onStyleContrast: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
        Surface(
            modifier = Modifier.clickable(enabled = enabled, onClick = onStyleContrast),
            shape = RoundedCornerShape(AppRadius.full),
            color = AppColors.trapBg,
        ) {
            // maxLines = 1 keeps the chip one line tall even if the label is long.
            Text("体验题例 · " + TrialBank.STYLE_CONTRAST, modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                color = AppColors.trapText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}

/**
 * Full-width banner sharing QuotaWall's background colour and corner shape, but without a border.
 */
@Composable
fun Notice(text: String) {
    Text(text, modifier = Modifier.fillMaxWidth()
        .background(AppColors.trapBg, RoundedCornerShape(AppRadius.sm)).padding(AppSpacing.md),
        color = AppColors.trapText, fontSize = 13.sp)
}

/** 配额墙：显示额度提示，并说明每天 0 点恢复。 */
@Composable
fun QuotaWall(hint: String) {
    // Background and border use the same rounded shape so the outline follows the corners; padding
    // comes after both, so the spacing sits inside the border.
    Column(
        Modifier.fillMaxWidth()
            .background(AppColors.trapBg, RoundedCornerShape(AppRadius.sm))
            .border(0.5.dp, AppColors.trapBorder, RoundedCornerShape(AppRadius.sm))
            .padding(AppSpacing.base),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
    ) {
        Text(hint, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
        Text("每天 0 点恢复", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.caption)
    }
}

/*
 * Private composable that draws one header row: a gradient circle holding a single glyph, then a
 * column with the name, a one-line tagline and a greeting bubble. The greeting text comes from
 * AskPersona, and colours, radius and spacing come from the app theme objects.
 */
// Header row that draws the persona's avatar, name, subtitle and greeting.
@Composable
private fun PersonaHeader() {
    // Top alignment keeps the avatar level with the name when the greeting wraps and the column
    // grows taller.
    Row(verticalAlignment = Alignment.Top) {
        // Passing CircleShape to background paints the gradient as a circle. linearGradient with
        // no offsets runs diagonally from top-left to bottom-right.
        Box(
            modifier = Modifier.size(40.dp)
                .background(
                    Brush.linearGradient(listOf(Color(0xFFF97316), AppColors.trapText)),
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) { Text("妆", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(AppSpacing.md))
        // The 3dp gap separates the name row from the greeting bubble.
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("妆姐", color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(6.dp))
                // maxLines = 1 stops the tagline wrapping beside the name. Extra text is cut off
                // instead.
                Text("日语系学姐 · 留日回来 · 说话直接", color = AppColors.textPlaceholder, fontSize = 11.sp,
                    maxLines = 1)
            }
            // Background comes before padding, so the tinted rounded rectangle covers the padding.
            // The text sits inset by md horizontally and sm vertically.
            Text(AskPersona.greeting(),
                modifier = Modifier.background(AppColors.trapBg, RoundedCornerShape(AppRadius.sm))
                    .padding(horizontal = AppSpacing.md, vertical = AppSpacing.sm),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        }
    }
}

/*
 * Renders the list of earlier questions as a card of tappable rows, plus a small rounded text
 * badge helper. Tapping a row passes its AskAnswer to onOpen. Long-pressing stores it in local
 * state, which opens a dialog whose confirm button passes it to onDelete. The caller owns the
 * list, so a deleted entry vanishes only when the caller supplies a new list.
 */
/**
 * Draws white 12sp text centered in a fixed 24dp square filled with the given color, with 6dp
 * rounded corners.
 */
@Composable
private fun BubbleTag(text: String, color: Color) {
    Box(
        Modifier
            .size(24.dp)
            .background(color, RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Color.White, fontSize = 12.sp) }
}

@Composable
private fun History(items: List<AskAnswer>, onOpen: (AskAnswer) -> Unit, onDelete: (AskAnswer) -> Unit) {
    // An empty list draws nothing at all, not even the section title.
    if (items.isEmpty()) return
    // 长按历史条目弹出删除确认
    var confirm by remember { mutableStateOf<AskAnswer?>(null) }
    Column(
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        ExamSectionTitle("问过的")
        ExamRowsCard {
            // A divider is drawn only before rows after the first, so n items give n-1 dividers.
            items.forEachIndexed { index, a ->
                if (index > 0) ExamCardDivider(AppSpacing.cardPadding)
                // If the question is blank, the title is the first 24 answer characters and the
                // subtitle is empty; otherwise the subtitle previews up to 40 answer characters.
                ExamSubjectRow(
                    icon = Icons.Outlined.ChatBubble,
                    iconTint = Coral,
                    title = if (StyleContrastTemplate.isStyleContrastQuestion(a.question))
                        "语体对比：${StyleContrastTemplate.inputOf(a.question)}"
                    else a.question.orEmpty().ifBlank { a.answer.orEmpty().take(24) },
                    subtitle = if (!a.question.isNullOrBlank()) a.answer.orEmpty().take(40) else "",
                    onClick = { onOpen(a) },
                    onLongClick = { confirm = a },
                )
            }
        }
    }
    // The dialog appears whenever confirm is non-null. Every button and dismissal resets confirm
    // to null to close it, and only the confirm button calls onDelete first.
    confirm?.let { target ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = {
                TextButton(onClick = { onDelete(target); confirm = null }) {
                    Text("删除", color = Coral)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirm = null }) { Text("取消") }
            },
            title = { Text("删除这条提问记录？") },
        )
    }
}

/*
 * Private wrappers that hand the ask screen's error dismissal, message text and show or delete
 * actions straight to AskViewModel, and read the current AskUi out of a Compose State.
 */
// Helpers used by the ask screen: the error button, the message text,
// and the answer callbacks.

@Composable
private fun AskScreenErrorButton(viewModel: AskViewModel) {
    TextButton(onClick = { viewModel.consumeError() }) { Text("确定") }
}

@Composable
private fun AskScreenMessage(msg: String) {
    Text(msg)
}

private fun showAnswer(viewModel: AskViewModel, answer: AskAnswer) {
    viewModel.show(answer)
}

private fun deleteAnswer(viewModel: AskViewModel, answer: AskAnswer) {
    viewModel.delete(answer)
}

/**
 * Reading value during composition makes the caller recompose when this state changes.
 */
private fun askUiState(uiDelegate: State<AskUi>): AskUi {
    return uiDelegate.value
}

/*
 * Helpers for the ask screen that read and write the style-contrast panel's MutableState<Boolean>
 * through property delegation and pass text to AskViewModel; submitting closes the panel, replaces
 * the text with the template, then submits.
 */
// 风格代入面板是否展开，由 Composer 里的 mutableStateOf(false) 委托保存。
private fun isStyleContrastShown(showStyleContrastState: MutableState<Boolean>): Boolean {
    val showStyleContrast by showStyleContrastState
    return showStyleContrast
}

private fun setStyleContrastShown(showStyleContrastState: MutableState<Boolean>, shown: Boolean) {
    // Assigning through the delegate writes state.value, so composables reading this state see the
    // change.
    var showStyleContrast by showStyleContrastState
    showStyleContrast = shown
}

// ───── 风格代入面板：收起面板，把用户输入交给 StyleContrastTemplate 生成提问并直接发送。
private fun submitStyleContrast(
    viewModel: AskViewModel,
    showStyleContrastState: MutableState<Boolean>,
    input: String,
) {
    setStyleContrastShown(showStyleContrastState, false)
    // This runs before submit, so the view model holds the templated question rather than the raw
    // input when submit is called.
    viewModel.setText(StyleContrastTemplate.build(input))
    viewModel.submit()
}

// 输入框内容变化时同步到 ViewModel。
private fun onInputChange(viewModel: AskViewModel, text: String) {
    viewModel.setText(text)
}

/*
 * Renders one question-and-answer card: a row with the question and an optional image-count note,
 * a divider, then a row with the answer and a button for asking again. Style-contrast questions
 * get special handling in both rows, using StyleContrastTemplate to detect them, extract their
 * input and parse their answer.
 */
/**
 * Stateless: everything comes from the AskAnswer, and the only action is handing the button click
 * to onAskAnother.
 */
@Composable
private fun ColumnScope.AnswerCardContent(a: AskAnswer, onAskAnother: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.md)) {
        Row(verticalAlignment = Alignment.Top) {
            BubbleTag("问", AppColors.primary)
            Spacer(modifier = Modifier.width(AppSpacing.sm))
            Column {
                // A style-contrast question shows a fixed prefix plus the text from
                // StyleContrastTemplate.inputOf instead of the raw question; any other question is
                // shown as is, with null shown as empty text.
                Text(
                    if (StyleContrastTemplate.isStyleContrastQuestion(a.question))
                        "语体对比：${StyleContrastTemplate.inputOf(a.question)}"
                    else a.question ?: "",
                    style = AppFont.body,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // A null imageCount counts as zero, so the note appears only for a positive count.
                if ((a.imageCount ?: 0) > 0) {
                    Text(
                        "（附了 ${a.imageCount} 张图）",
                        color = AppColors.textPlaceholder,
                        fontSize = 11.sp,
                    )
                }
            }
        }
        HorizontalDivider()
        Row(verticalAlignment = Alignment.Top) {
            BubbleTag("妆", AppColors.trapText)
            Spacer(modifier = Modifier.width(AppSpacing.sm))
            // The answer is parsed only when the question passes the style-contrast check;
            // otherwise contrast stays null.
            val contrast = if (StyleContrastTemplate.isStyleContrastQuestion(a.question)) {
                StyleContrastTemplate.parse(a.answer)
            } else {
                null
            }
            // A null contrast, from either a plain question or a failed parse, falls back to
            // Markdown rendering of the raw answer, with a null answer shown as empty.
            if (contrast != null) {
                StyleContrastAnswer(
                    contrast,
                    StyleContrastTemplate.inputOf(a.question),
                )
            } else {
                MarkdownText(
                    a.answer ?: "",
                    style = AppFont.body.copy(lineHeight = 23.sp),
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
        ExamSecondaryButton("再问一个", onAskAnother)
    }
}

/*
 * Draws the ask-history list inside an existing column, with one row per saved answer showing its
 * question title and a one-line preview of the answer. Tapping the row hands that answer to
 * onOpen. The bookmark button only writes the answer into the shared confirm state, so the caller
 * decides what confirmation to show before anything is added.
 */
/// 历史记录行：问题 + 摘要，点整行打开该条记录；右侧按钮先弹出确认。
@Composable
private fun ColumnScope.HistoryRows(
    items: List<AskAnswer>,
    onOpen: (AskAnswer) -> Unit,
    confirm: MutableState<AskAnswer?>,
) {
    // An empty list draws nothing, not even a divider.
    items.forEachIndexed { index, answer ->
        val tap = remember(onOpen, answer) { { onOpen(answer) } }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = tap)
                .padding(vertical = AppSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text column whatever width the button and chevron leave, so long
            // titles are cut at one line instead of pushing the button off the row.
            Column(modifier = Modifier.weight(1f)) {
                // 语体对比题存的 question 是内部模板，历史行只显示原词，其它题目原样。
                val rowTitle = if (StyleContrastTemplate.isStyleContrastQuestion(answer.question)) {
                    "语体对比：${StyleContrastTemplate.inputOf(answer.question)}"
                } else answer.question.orEmpty()
                Text(
                    text = rowTitle,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    maxLines = 1,
                )
                // A null answer becomes an empty string before MarkdownBlocks.plain converts it
                // for this single-line preview.
                Text(
                    text = MarkdownBlocks.plain(answer.answer.orEmpty()),
                    style = AppFont.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
            // This only records the pending answer in confirm; the caller reads that state to show
            // the confirmation.
            val confirmTap = remember(answer) { { confirm.value = answer } }
            TextButton(
                onClick = confirmTap,
            ) {
                Icon(Icons.Default.BookmarkAdd, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(modifier = Modifier.width(4.dp))
                Text("加入本子", fontSize = 13.sp)
            }
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                tint = AppColors.textPlaceholder,
                modifier = Modifier.size(16.dp),
            )
        }
        // Dividers go only between rows: with three items, they appear after index 0 and 1 but not
        // after index 2.
        if (index < items.size - 1) {
            HorizontalDivider()
        }
    }
}

/*
 * Supplies the buttons for a history deletion dialog, and both close the dialog by setting the
 * shared confirm state to null.
 */
// The two text buttons used in the history confirmation dialog: one deletes the chosen
// answer and closes the dialog, the other simply closes the dialog.
@Composable
private fun HistoryConfirmButton(
    onDelete: (AskAnswer) -> Unit,
    item: AskAnswer,
    confirm: MutableState<AskAnswer?>,
) {
    // The item is deleted first, and then the confirm state is cleared.
    TextButton(onClick = {
        onDelete(item)
        confirm.value = null
    }) {
        Text("删除")
    }
}

@Composable
private fun HistoryDismissButton(confirm: MutableState<AskAnswer?>) {
    // Clears the state without calling any delete, so the answer stays.
    TextButton(onClick = { confirm.value = null }) {
        Text("取消")
    }
}
