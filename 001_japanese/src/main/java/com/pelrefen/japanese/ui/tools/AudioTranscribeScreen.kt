/*
 * Shows the audio-to-text tool by turning the session's state flows (phase, finished result, inbox
 * file, stored transcripts) into Compose state and reacting to them with effects. One effect
 * claims a waiting inbox file, and another opens the detail screen when a transcript finishes. The
 * screen stays awake while a run is active. Files picked here go to the session on this screen's
 * coroutine scope. Local state holds the transcriber availability and the transcript waiting for
 * delete confirmation, and small private helpers read and write these states.
 */
package com.pelrefen.japanese.ui.tools

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.IconButton
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.AudioImportPickers
import com.pelrefen.japanese.platform.KeepScreenOn
import com.pelrefen.japanese.platform.TranscriberAvailability
import com.pelrefen.japanese.platform.rememberAudioImportPickers
import com.pelrefen.japanese.service.transcribe.AudioTranscript
import com.pelrefen.japanese.service.transcribe.AudioTranscriptionSession
import com.pelrefen.japanese.service.transcribe.IncomingMedia
import com.pelrefen.japanese.service.transcribe.StagedAudioFile
import com.pelrefen.japanese.ui.components.GradientButton
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The audio → text tool.
 *
 * The user imports an audio file — via the import picker directly, or
 * by handing a file to the app from elsewhere — and the app transcribes it
 * with the platform's audio transcriber.
 *
 * Everything here is wired to [AudioTranscriptionSession], the cross-screen
 * singleton, so the flow survives the user leaving this screen: a running
 * transcription keeps going, and an incoming import waits in the session's
 * inbox until this screen opens and claims it.
 */
@Composable
fun AudioTranscribeScreen(navController: NavController) {
    val container = AppContainer.instance
    val session = container.audioTranscription
    val phase = session.phase.collectAsState()
    val finished = session.finished.collectAsState()
    val pending = session.inbox.pending.collectAsState()
    val recent = session.store.transcripts.collectAsState()
    val scope = rememberCoroutineScope()
    // Stays null until the platform answers, so the content can treat null as "not yet known".
    val availability = remember { mutableStateOf<TranscriberAvailability?>(null) }
    // Non-null only while the delete confirmation dialog should be shown.
    val deleting = remember { mutableStateOf<AudioTranscript?>(null) }

    // The callback is remembered with scope and session as keys, so the pickers get the same
    // lambda on every recomposition until either of those changes.
    val pickers: AudioImportPickers = rememberAudioImportPickers(
        remember(scope, session) { { media: IncomingMedia -> onMediaPicked(scope, session, media) } },
    )

    // Ask the platform once whether transcription is possible at all.
    LaunchedEffect(Unit) {
        // The key is Unit, so this check runs once per entry into composition and not on each
        // recomposition.
        setAvailability(availability, container.platform.audioTranscriber.availability())
    }

    // A file buffered in the inbox is taken over as soon as this screen sees it.
    LaunchedEffect(currentPending(pending)) {
        // The effect restarts every time the pending value changes. This check means an empty
        // inbox, for example on opening with nothing waiting, does nothing.
        if (currentPending(pending) != null) {
            session.claimPending()
        }
    }

    // A finished transcription opens its detail screen.
    LaunchedEffect(currentFinished(finished)) {
        val transcript = currentFinished(finished) ?: return@LaunchedEffect
        // The result is consumed before navigating, and the early return above means a null result
        // starts no navigation.
        session.consumeFinished()
        navController.navigate(Screen.AudioTranscriptDetail.createRoute(transcript.id))
    }

    // Every phase other than Running lets the display sleep again.
    KeepScreenOn(currentPhase(phase) is AudioTranscriptionSession.Phase.Running)

    Scaffold(
        topBar = { AudioTranscribeTopBar(navController) },
    ) { padding: PaddingValues ->
        AudioTranscribeContent(
            session = session,
            pickers = pickers,
            navController = navController,
            availability = availability,
            phase = phase,
            recent = recent,
            deleting = deleting,
            padding = padding,
        )
    }

    // Dismissing or cancelling sets this state back to null, and that alone removes the dialog.
    currentDeleting(deleting)?.let { target ->
        AlertDialog(
            onDismissRequest = { setDeleting(deleting, null) },
            confirmButton = { DeleteTranscriptConfirmButton(session, target, deleting) },
            dismissButton = { DeleteTranscriptDismissButton(deleting) },
            title = { DeleteTranscriptTitle() },
            text = { DeleteTranscriptText(target) },
        )
    }
}

/**
 * The ingest is a coroutine launched in the screen's remembered scope, so it is cancelled if the
 * screen leaves composition before it completes.
 */
private fun onMediaPicked(
    scope: CoroutineScope,
    session: AudioTranscriptionSession,
    media: IncomingMedia,
) {
    scope.launch { session.importPickedMedia(media) }
}

private fun setAvailability(
    state: MutableState<TranscriberAvailability?>,
    availability: TranscriberAvailability?,
) {
    state.value = availability
}

/**
 * Reading value here inside composition makes the caller recompose, and restart keyed effects,
 * when the session's flow emits.
 */
private fun currentPending(
    state: State<StagedAudioFile?>,
): StagedAudioFile? = state.value

private fun currentFinished(
    state: State<AudioTranscript?>,
): AudioTranscript? = state.value

private fun currentPhase(
    state: State<AudioTranscriptionSession.Phase>,
): AudioTranscriptionSession.Phase = state.value

private fun currentDeleting(
    state: MutableState<AudioTranscript?>,
): AudioTranscript? = state.value

private fun setDeleting(
    state: MutableState<AudioTranscript?>,
    transcript: AudioTranscript?,
) {
    state.value = transcript
}

/*
 * Draws a fixed intro block for a Japanese audio transcription tool, with a tinted icon tile on
 * the left and two text lines on the right. It holds no state and takes no parameters, and its
 * Chinese copy is hard-coded. The copy says recordings become one sentence per line, that
 * vocabulary can be picked from the result, and that on-device offline recognition keeps files
 * from being uploaded.
 */
// Intro card: an audio icon beside a heading and a caption.

@Composable
private fun IntroCard() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(AppRadius.sm))
                .background(AppColors.primaryLight),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.GraphicEq,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = AppColors.primary,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            // copy changes only the font size and keeps the rest of the theme heading style.
            Text("把日语录音转成文字", style = AppFont.heading.copy(fontSize = 16.sp))
            Text(
                "新闻、听力材料、课堂录音、视频都可以。转完一句一行，再从里面挑出值得记的生词。" +
                    "全程用手机系统自带的离线识别，文件不会上传。",
                color = AppColors.textSecondary, style = AppFont.caption,
            )
        }
    }
}

/*
 * Renders the card for a transcription session that is still running. Everything shown is read
 * from the given Running phase. The cancel button only calls the caller's callback, so the caller
 * decides how the session stops.
 */
// The running-state card: shows the phase title, a progress bar (determinate or not),
// the status and a cancel button.

@Composable
private fun RunningCard(phase: AudioTranscriptionSession.Phase.Running, onCancel: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppRadius.sm))
            .background(MaterialTheme.colorScheme.surface)
            .border(0.5.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(AppRadius.sm))
            .padding(AppSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        // The title is capped at two lines and ends in an ellipsis, so a long title cannot make
        // the card grow without limit.
        Text(phase.title, style = AppFont.heading.copy(fontSize = 15.sp), maxLines = 2, overflow = TextOverflow.Ellipsis)
        // A local copy lets the null check below smart-cast the fraction to non-null.
        val fraction = phase.fraction
        if (fraction != null) {
            // The lambda is remembered per fraction value and rebuilt only when the value changes.
            // The indicator reads progress on a 0-to-1 scale, so a fraction of 0.25 fills a
            // quarter of the bar.
            LinearProgressIndicator(
                progress = remember<() -> Float>(fraction) { { fraction.toFloat() } },
                modifier = Modifier.fillMaxWidth(),
                color = AppColors.primary,
            )
        } else {
            // No fraction is known, so this bar animates without showing an amount.
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = AppColors.primary)
        }
        Text(phase.status, style = AppFont.caption, color = AppColors.textSecondary)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This note says the work continues on other in-app pages but may be stopped by
            // switching apps or locking the screen. Weight 1f gives it only the width the cancel
            // button leaves, so the text wraps rather than pushing the button out.
            Text(
                "在 App 里切到别的页面也会继续转；切到别的 App 或锁屏可能被系统中断。",
                style = AppFont.caption.copy(fontSize = 11.sp),
                color = AppColors.textPlaceholder,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onCancel) { Text("取消") }
        }
    }
}

/*
 * Defines two private Compose building blocks for the audio transcription tools screen: a
 * warning-styled card that shows one message beside a warning icon, and a guide that explains how
 * to share audio or video files into the app from a messaging app or a file manager. Both use the
 * shared theme tokens for colour, spacing, radius and type.
 */
@Composable
private fun MessageCard(message: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppRadius.sm))
            .background(AppColors.trapBg)
            .border(0.5.dp, AppColors.trapBorder, RoundedCornerShape(AppRadius.sm))
            .padding(AppSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            Icons.Filled.Warning, contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = AppColors.trapText,
        )
        Text(text = message, color = AppColors.textPrimary, style = AppFont.body.copy(fontSize = 14.sp))
    }
}

@Composable
private fun ImportGuide() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppRadius.sm))
            .background(AppColors.bgInset)
            .padding(AppSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = "从微信或别的 App 导入", style = AppFont.heading.copy(fontSize = 14.sp))
        // The first argument gives each step's number, 1 then 2.
        GuideRow(1, "微信：点开聊天里的音频或视频文件，右上角「⋯」→「用其他应用打开」→ 选「银妆日语」")
        GuideRow(2, "录音机、文件管理器：长按文件点「分享」→ 选「银妆日语」")
        // This muted caveat says that hold-to-talk voice messages cannot be exported, and only
        // audio or video sent as files can be imported.
        Text(
            text = "微信里按住说话发的语音消息导不出来，只有以文件形式发送的音频 / 视频可以。",
            color = AppColors.textPlaceholder,
            style = AppFont.caption.copy(fontSize = 11.sp),
        )
    }
}

/*
 * Renders one numbered instruction line as a tinted circular badge beside caption text; being
 * private, it is callable only from within this file.
 */
// Draws a guide row: a small circled number followed by a line of secondary caption text.
@Composable
private fun GuideRow(number: Int, text: String) {
    // Top alignment keeps the badge level with the first line of text when a long caption wraps
    // onto several lines.
    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm), verticalAlignment = Alignment.Top) {
        // Clipping before the background limits the tint to the circle; the fixed 18dp size means
        // a multi-digit number must fit that width.
        Box(modifier = Modifier.size(18.dp).clip(CircleShape).background(AppColors.primaryLight), contentAlignment = Alignment.Center) {
            // The caption style is copied and shrunk to 11sp bold so the digit fits inside the
            // badge.
            Text("$number", color = AppColors.primary, style = AppFont.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold))
        }
        // This text is measured after the badge, so it gets the remaining width and wraps within
        // it.
        Text(text, color = AppColors.textSecondary, style = AppFont.caption)
    }
}

/*
 * Shows the caller's recent transcripts as a list of rounded, bordered rows. Tapping a row hands
 * its transcript to onOpen, and a long press hands it to onLongPress. The heading tells users that
 * a long press deletes. Only the callbacks act on a transcript; this section does nothing to the
 * data itself.
 */
/* ============================================================
 * 「最近转过的」区（删除入口：长按条目）
 * ============================================================ */

@Composable
private fun RecentSection(
    recent: List<AudioTranscript>,
    onOpen: (AudioTranscript) -> Unit,
    onLongPress: (AudioTranscript) -> Unit,
) {
    // An empty list shows nothing at all, not even the heading, so the section takes no space.
    if (recent.isEmpty()) return
    // remember keeps one formatter across recompositions instead of building one per frame. The
    // pattern gives an unpadded month and day with a 24-hour time, so 5 March at 9:07 reads 3月5日
    // 09:07.
    val dateFormat = remember { SimpleDateFormat("M月d日 HH:mm", Locale.CHINA) }

    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
        Text(
            text = "最近转过的（长按删除）",
            style = AppFont.heading.copy(fontSize = 14.sp),
        )
        // Rows follow the list's order. In the modifier chain, clip comes before background so the
        // fill gets rounded corners. Padding comes after combinedClickable, so the padded area
        // also responds to touch. Each row's lambdas capture their own transcript.
        recent.forEach { transcript ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(AppRadius.sm))
                    .background(MaterialTheme.colorScheme.surface)
                    .border(
                        width = 0.5.dp,
                        color = MaterialTheme.colorScheme.outline,
                        shape = RoundedCornerShape(AppRadius.sm),
                    )
                    .combinedClickable(
                        role = Role.Button,
                        onLongClick = { onLongPress(transcript) },
                        onClick = { onOpen(transcript) },
                    )
                    .padding(horizontal = AppSpacing.md, vertical = AppSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column all the width the chevron leaves, which keeps
                // the chevron at the right edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // A long title is cut to one line with an ellipsis, so every row keeps the
                    // same height.
                    Text(
                        text = transcript.title,
                        style = AppFont.body.copy(fontSize = 14.sp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Joins the creation time, the duration formatted by AudioTranscript.clock and
                    // the character count with middle dots, as in 3月5日 09:07 · … · 1200 字.
                    Text(
                        text = "${dateFormat.format(Date(transcript.createdAtMillis))} · " +
                            "${AudioTranscript.clock(transcript.duration)} · " +
                            "${transcript.characterCount} 字",
                        style = AppFont.caption.copy(fontSize = 11.sp),
                        color = AppColors.textSecondary,
                    )
                }

                // The chevron only decorates, so its contentDescription is null. Role.Button on
                // the row already tells accessibility services that the row is an action.
                Icon(
                    imageVector = Icons.Filled.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = AppColors.textPlaceholder,
                )
            }
        }
    }
}

/*
 * A private composable that stacks a gradient button and an outlined button at full width, passing
 * both click callbacks through unchanged so the calling screen decides what each press does.
 */
// Column of two buttons: one to choose a recording or video file, one for the video action.
@Composable
private fun PickButtons(onPickFile: () -> Unit, onPickVideo: () -> Unit) {
    // The gap between the two buttons comes from the theme's AppSpacing.sm.
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm), horizontalAlignment = Alignment.Start) {
        // The filled GradientButton is the main action and calls onPickFile directly.
        GradientButton("选择录音或视频文件", onClick = onPickFile, modifier = Modifier.fillMaxWidth(), icon = Icons.Filled.FolderOpen)
        // The outlined style with a 40%-alpha primary border sets this button apart as the
        // secondary choice, and the full corner radius gives it pill ends.
        OutlinedButton(
            onClick = onPickVideo,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(AppRadius.full),
            border = BorderStroke(1.dp, AppColors.primary.copy(alpha = 0.4f)),
        ) {
            // With a null content description the icon is decorative, so screen readers announce
            // only the text label.
            Icon(Icons.Filled.VideoLibrary, null, tint = AppColors.primary)
            Spacer(Modifier.width(6.dp))
            // Icon, border and text all use AppColors.primary so the button reads in one colour.
            Text("从视频提取音频（待实现）", color = AppColors.primary)
        }
    }
}

/*
 * Wraps a transcription session as a no-argument function that cancels that session when invoked.
 */
private class AudioTranscribeScreenCancel(private val session: AudioTranscriptionSession) : () -> Unit {
    override fun invoke() = session.cancel()
}

/*
 * Suspending extension that hands picked media to the session's importPicked and suspends until
 * that call returns.
 */
private suspend fun AudioTranscriptionSession.importPickedMedia(
    media: IncomingMedia,
) {
    importPicked(media)
}

@Composable
private fun AudioTranscribeTopBar(navController: NavController) {
    TopAppBar(
        title = { Text("听力转写", style = AppFont.heading) },
        navigationIcon = {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
        },
    )
}

/**
 * The scrolling body: intro, then the card for the current phase (running, failed or idle with
 * pick buttons), the import guide while transcription can run, and the recent transcripts.
 */
@Composable
private fun AudioTranscribeContent(
    session: AudioTranscriptionSession,
    pickers: AudioImportPickers,
    navController: NavController,
    availability: MutableState<TranscriberAvailability?>,
    phase: State<AudioTranscriptionSession.Phase>,
    recent: State<List<AudioTranscript>>,
    deleting: MutableState<AudioTranscript?>,
    padding: PaddingValues,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 600.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AppSpacing.base, vertical = AppSpacing.base)
                .padding(bottom = AppSpacing.xxxl),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.lg),
        ) {
            IntroCard()
            val unavailable = availability.value as? TranscriberAvailability.Unavailable
            when (val current = currentPhase(phase)) {
                is AudioTranscriptionSession.Phase.Running ->
                    RunningCard(current, remember(session) { AudioTranscribeScreenCancel(session) })
                is AudioTranscriptionSession.Phase.Failed -> {
                    MessageCard(current.message)
                    if (unavailable == null) PickButtons(pickers.pickFile, pickers.pickVideo)
                }
                AudioTranscriptionSession.Phase.Idle -> {
                    if (unavailable != null) MessageCard(unavailable.reason)
                    else PickButtons(pickers.pickFile, pickers.pickVideo)
                }
            }
            if (unavailable == null) ImportGuide()
            RecentSection(
                recent.value,
                onOpen = { navController.navigate(Screen.AudioTranscriptDetail.createRoute(it.id)) },
                onLongPress = { setDeleting(deleting, it) },
            )
        }
    }
}

@Composable
private fun DeleteTranscriptConfirmButton(
    session: AudioTranscriptionSession,
    target: AudioTranscript,
    deleting: MutableState<AudioTranscript?>,
) {
    TextButton(onClick = {
        session.store.delete(target.id)
        setDeleting(deleting, null)
    }) { Text("删除", color = AppColors.rateAgain) }
}

@Composable
private fun DeleteTranscriptDismissButton(deleting: MutableState<AudioTranscript?>) {
    TextButton(onClick = { setDeleting(deleting, null) }) { Text("取消") }
}

@Composable
private fun DeleteTranscriptTitle() {
    Text("删除这条转写？")
}

@Composable
private fun DeleteTranscriptText(target: AudioTranscript) {
    Text("「${target.title}」删除后不可恢复。", color = AppColors.textSecondary, style = AppFont.body)
}
