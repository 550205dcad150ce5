/*
 * Shows a screen where the user picks an audio, subtitle or video file to transcribe, follows the
 * session's progress, and browses or deletes earlier transcripts. Picker results go through one
 * shared lambda into the session and repository, and the session's phase flow decides which card
 * is shown. Availability is read once when the screen enters composition and decides whether pick
 * buttons and the import guide appear. A nullable `deleting` state links the recent list to the
 * confirmation dialog drawn after the scaffold.
 */
package com.pelrefen.japanese.ui.tools

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.pelrefen.japanese.platform.AudioImportPickers
import com.pelrefen.japanese.platform.TranscriberAvailability
import com.pelrefen.japanese.service.transcribe.AudioTranscript
import com.pelrefen.japanese.service.transcribe.AudioTranscriptionSession
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

@Composable
fun AudioTranscribeScreen(navController: NavController) {
    val appContext = LocalContext.current.applicationContext
    // Remembered so the session and its phase survive recomposition; a new session would drop a
    // running transcription's state.
    val session = remember { AudioTranscriptionSession(TranscriptionEngineProvider.get()) }
    val repository = remember { AudioTranscriptRepository.getInstance(appContext) }
    // Read only once; if availability changes while the screen stays open, the UI does not update
    // until it is recomposed from scratch.
    val availability by remember { mutableStateOf(session.availability()) }
    // collectAsState without an initial value needs a StateFlow, so the current phase is always
    // available.
    val phase by session.phase.collectAsState()
    // Starts as an empty list so the recent section can draw before the repository's first
    // emission.
    val recent by repository.transcripts.collectAsState(initial = emptyList<AudioTranscript>())
    var deleting by remember { mutableStateOf<AudioTranscript?>(null) }

    // Keyed on session and repository so both pickers share one stable callback instead of a new
    // lambda on every recomposition.
    val runTranscription = remember(session, repository) { { uri: Uri -> transcribe(session, repository, uri) } }
    val pickAudio = rememberFilePickerLauncher(
        types = listOf(FileKitType.Audio),
        title = "选择听力音频或字幕",
    ) { file -> file?.uri?.let(runTranscription) }
    val pickVideo = rememberFilePickerLauncher(
        types = listOf(FileKitType.Video),
        title = "选择听力视频",
    ) { file -> file?.uri?.let(runTranscription) }
    // Launching is wrapped in remembered lambdas keyed on each launcher, keeping the click
    // handlers stable for the buttons.
    val pickers = AudioImportPickers(
        pickFile = remember(pickAudio) { { pickAudio.launch() } },
        pickVideo = remember(pickVideo) { { pickVideo.launch() } },
    )

    Scaffold(
        containerColor = AppColors.surfacePage,
        topBar = {
            ScreenTopBar(
                title = "听力转写",
                onBackClick = remember(navController) { { navController.popBackStack() } },
            )
        },
    ) { padding ->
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
                // Non-null only when transcription cannot run at all; the other availability
                // values still allow picking.
                val unavailable = availability as? TranscriberAvailability.Unavailable
                // Capturing phase in `current` allows smart casts to Running and Failed. For
                // example, if phase is Failed and availability is Unavailable, only the failure
                // message appears, with no pick buttons and no import guide.
                when (val current = phase) {
                    is AudioTranscriptionSession.Phase.Running -> {
                        // The bound cancel reference is remembered per session so the card gets
                        // the same callback on every recomposition.
                        RunningCard(current, remember(session) { session::cancel })
                    }
                    is AudioTranscriptionSession.Phase.Failed -> {
                        MessageCard(current.message)
                        // After a failure the user can pick again at once, unless the device
                        // cannot transcribe.
                        if (unavailable == null) {
                            PickButtons(pickers.pickFile, pickers.pickVideo)
                        }
                    }
                    AudioTranscriptionSession.Phase.Idle -> {
                        if (unavailable != null) {
                            MessageCard(unavailable.reason)
                        } else {
                            PickButtons(pickers.pickFile, pickers.pickVideo)
                        }
                    }
                }
                // The offline Japanese model is only fetched by the system on first use.
                if (availability == TranscriberAvailability.NeedsLanguagePack &&
                    phase !is AudioTranscriptionSession.Phase.Running
                ) {
                    Text(
                        text = "第一次转写时，系统会弹窗请你下载日语离线识别包（约 50 MB，由系统提供，装一次以后都能用）。",
                        color = AppColors.textPlaceholder,
                        style = AppFont.caption.copy(fontSize = 11.sp),
                    )
                }
                if (unavailable == null) {
                    ImportGuide()
                }
                RecentSection(
                    recent,
                    remember(navController) { { transcript: AudioTranscript -> openRecent(navController, transcript) } },
                    remember { { transcript: AudioTranscript -> deleting = transcript } },
                )
            }
        }
    }

    // The dialog exists only while an item is pending; clearing `deleting` removes it.
    deleting?.let { item ->
        val onDismiss = remember { { deleting = null } }
        // Keyed on the item so confirming always deletes the transcript the dialog was opened for.
        val onConfirm = remember(item, repository) {
            {
                // The delete call is made first, and then `deleting` is cleared, which closes the
                // dialog.
                deleteTranscript(repository, item)
                deleting = null
            }
        }
        AppAlertDialog(
            onDismiss = onDismiss,
            title = "删除这条转写？",
            actions = {
                AlertDialogTwoButtons(
                    secondaryLabel = "取消",
                    onSecondaryClick = onDismiss,
                    primaryLabel = "删除",
                    onPrimaryClick = onConfirm,
                    primaryDestructive = true,
                )
            },
        ) {
            Text(
                text = "删除后不可恢复。",
                color = AppColors.textSecondary,
                style = AppFont.bodySm,
            )
        }
    }
}
