/*
 * Shows the audio-to-text tool by turning the session's state flows (phase, finished result, inbox
 * file, stored transcripts) into Compose state and reacting to them with effects. One effect
 * claims a waiting inbox file, and another opens the detail screen when a transcript finishes. The
 * screen stays awake while a run is active. Files picked here go to the session on this screen's
 * coroutine scope. Local state holds the transcriber availability and the transcript waiting for
 * delete confirmation, and small private helpers read and write these states.
 */
package com.pelrefen.japanese.ui.tools

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.pelrefen.japanese.ui.navigation.Screen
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
    scope.launch { session.ingest(media, Source.MANUAL) }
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
