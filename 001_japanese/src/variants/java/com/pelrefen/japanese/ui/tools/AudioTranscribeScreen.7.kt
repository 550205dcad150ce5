/*
 * Screen for transcribing audio. It remembers one transcription session, collects the session's
 * phase, finished, pending and recent flows as lifecycle-aware state, and shows an intro, an
 * availability banner, an action area and a history list. User actions are forwarded straight to
 * the session, and opening a transcript navigates to the detail route built from its id. Deleting
 * a transcript goes through a confirmation dialog, driven by local state, before the session's
 * store is called.
 */
package com.pelrefen.japanese.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.pelrefen.japanese.service.transcribe.AudioTranscript
import com.pelrefen.japanese.service.transcribe.AudioTranscriptStore
import com.pelrefen.japanese.service.transcribe.AudioTranscriptionSession
import com.pelrefen.japanese.ui.navigation.Screen
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AudioTranscribeScreen(navController: NavController) {
    // remember keeps a single session and store for as long as this composable stays in
    // composition; leaving the screen and returning builds fresh ones.
    val session = remember { AudioTranscriptionSession(AudioTranscriptStore()) }
    val phase by session.phase.collectAsStateWithLifecycle()
    val finished by session.finished.collectAsStateWithLifecycle()
    val pending by session.pending.collectAsStateWithLifecycle()
    val recent by session.recentView.collectAsStateWithLifecycle()

    // Availability is read once into state rather than observed, so it changes only when
    // TranscribeIntro calls onReady.
    var availability by remember { mutableStateOf(session.transcriber.availability) }
    // The transcript awaiting confirmation; non-null shows the dialog and null hides it.
    var deleting by remember { mutableStateOf<AudioTranscript?>(null) }

    // 选完文件立刻起任务
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("音频转写") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Writing the re-read availability into state recomposes the banner and the action
            // area.
            TranscribeIntro(onReady = { availability = session.transcriber.availability })

            availability.message?.let { AvailabilityBanner(it) }

            // Without canTranscribe the action area is left out entirely, while the history below
            // is still shown.
            if (availability.canTranscribe) {
                TranscribeActionArea(
                    phase = phase,
                    finished = finished,
                    pending = pending,
                    onPickMedia = { media -> scope.launch { session.transcribe(media) } },
                    onVoiceReady = session::voiceReady,
                    onRetry = session::retryPending,
                    onDodge = session::cancelPending,
                    onReset = session::reset,
                    onOpen = { navController.navigate(Screen.AudioTranscriptDetail.createRoute(it.id)) },
                )
            }

            // Opening an entry uses the same detail route as a finished result, and delete only
            // records the choice for the dialog.
            TranscriptHistorySection(
                recent = recent,
                onOpen = { navController.navigate(Screen.AudioTranscriptDetail.createRoute(it.id)) },
                onDelete = { deleting = it },
            )
        }
    }

    // The dialog is placed outside the Scaffold and stays open while deleting holds a transcript.
    deleting?.let { transcript ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("删除这次转写？") },
            text = { Text("「" + transcript.title + "」只存在这台手机上，删了就找不回来。") },
            confirmButton = {
                TextButton(onClick = {
                    session.store.delete(transcript.id)
                    deleting = null
                }) {
                    Text("删除")
                }
            },
            dismissButton = {
                TextButton(onClick = { deleting = null }) {
                    Text("取消")
                }
            },
        )
    }
}
