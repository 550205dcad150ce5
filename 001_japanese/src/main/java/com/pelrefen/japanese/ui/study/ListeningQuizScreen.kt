/*
 * Hosts a listening quiz whose state lives in remembered Compose holders that the top bar and
 * content composables read and write, moving the index, recording grades and setting completion. A
 * one-time effect loads study words for the saved JLPT target, keeps only those with examples and
 * clears the loading flag. A second effect, keyed on index and loading, then plays audio for each
 * question. A session clock starts on entry, begins a session only when questions exist, and is
 * stopped and recorded on the application scope when the screen stops or leaves composition.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.platform.LocalPlatformContext
import com.pelrefen.japanese.service.GraderPipeline
import com.pelrefen.japanese.service.PracticeSessionClock
import com.pelrefen.japanese.ui.util.rememberHaptic
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Listening quiz: loads study words that have examples, auto-plays audio for each question,
// and shows either the completion screen or the quiz scaffold.
@Composable
fun ListeningQuizScreen(navController: NavController) {
    val app = AppContainer.instance
    val scope = rememberCoroutineScope()
    val haptic = rememberHaptic()
    val words = remember { mutableStateOf<List<WordDetail>>(emptyList()) }
    val idx = remember { mutableIntStateOf(0) }
    val showAnswer = remember { mutableStateOf(false) }
    val userAnswer = remember { mutableStateOf<String?>(null) }
    val hasPlayed = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(true) }
    val speedRate = remember { mutableFloatStateOf(1f) }

    val correct = remember { mutableIntStateOf(0) }
    val wrong = remember { mutableIntStateOf(0) }
    val isComplete = remember { mutableStateOf(false) }

    val grader = remember { GraderPipeline() }
    // Remembered so one id stays fixed for this screen instance across recompositions.
    val sessionId = remember { java.util.UUID.randomUUID().toString() }
    val lastGradeResult = remember { mutableStateOf<GradeResult?>(null) }
    val questionStartAt = remember { mutableStateOf(System.currentTimeMillis()) }
    val platformContext = LocalPlatformContext.current
    val prefs = platformContext.prefs("settings")
    // Falls back to "N5" when the key is absent or null; the loading effect captures this value
    // only at first composition.
    val jlptLevel = prefs.getString("jlpt_target", "N5") ?: "N5"
    val sessionClock = remember { PracticeSessionClock(app.sessionRecorder) }

    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        // The application scope is used because the screen's own coroutine scope is cancelled when
        // it leaves composition, which would drop the recording.
        val scope = app.applicationScope
        scope.launch { sessionClock.stopAndRecord() }
    }
    DisposableEffect(Unit) {
        sessionClock.start()
        onDispose {
            val scope = app.applicationScope
            scope.launch { sessionClock.stopAndRecord() }
        }
    }

    LaunchedEffect(Unit) {
        // Ten words are requested, but the filter below can shrink the quiz, for example to 7
        // questions if 3 of them have no examples.
        val allWords = app.wordRepository.getStudyWords(level = jlptLevel, count = 10)
        val allDetails = app.wordRepository.getWordDetails(allWords.map { it.id })
        
        words.value = allDetails.filter { detail ->
            detail.examples.isNotEmpty()
        }
        
        // With no usable words the clock is never begun, loading still ends, and currentWord stays
        // null.
        if (words.value.isNotEmpty()) {
            sessionClock.begin("listening_quiz", jlptLevel)
        }
        
        isLoading.value = false
        // Timing for the first question starts only after loading, not when the screen opened.
        questionStartAt.value = System.currentTimeMillis()
    }

    // getOrNull yields null for an empty list or an index past the end instead of throwing.
    val currentWord = words.value.getOrNull(idx.intValue)
    val currentExample = currentWord?.examples?.firstOrNull()

    // Restarts when loading ends or the index changes, cancelling a pending delay. Playback
    // happens only while hasPlayed is false, so a later question autoplays only if that flag is
    // reset when the index moves.
    LaunchedEffect(idx.intValue, isLoading.value) {
        if (!isLoading.value && currentWord != null && !hasPlayed.value) {
            // 自动朗读：有例句读例句，没有则读单词
            delay(500)
            if (currentExample != null) {
                app.audioService.playExample(currentExample)
            } else {
                app.audioService.playWord(currentWord.word)
            }
            hasPlayed.value = true
        }
    }

    // The early return replaces the quiz scaffold entirely, and the total is the filtered question
    // count.
    if (isComplete.value) {
        ListeningQuizCompleteScreen(
            correct = correct.intValue,
            wrong = wrong.intValue,
            total = words.value.size,
            onExit = { navController.popBackStack() }
        )
        return
    }

    // The state holders themselves are passed, not their values, so the children can update index,
    // scores and completion.
    Scaffold(
        topBar = {
            listeningQuizTopBar(navController = navController, words = words, idx = idx)
        }
    ) { paddingValues ->
        listeningQuizContent(
            paddingValues = paddingValues,
            isLoading = isLoading,
            words = words,
            currentWord = currentWord,
            currentExample = currentExample,
            idx = idx,
            speedRate = speedRate,
            hasPlayed = hasPlayed,
            showAnswer = showAnswer,
            userAnswer = userAnswer,
            lastGradeResult = lastGradeResult,
            questionStartAt = questionStartAt,
            correct = correct,
            wrong = wrong,
            isComplete = isComplete,
            grader = grader,
            sessionId = sessionId,
            app = app,
            haptic = haptic,
            scope = scope,
            sessionClock = sessionClock
        )
    }
}
