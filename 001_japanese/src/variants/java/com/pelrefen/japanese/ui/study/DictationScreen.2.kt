/*
 * Runs one dictation study session: it loads words for the JLPT level saved in the "settings"
 * preferences, plays each word's audio, grades the typed answer, reports the result to the SRS
 * engine and tallies correct and incorrect answers until a completion screen replaces the layout.
 * All progress lives in remembered Compose state. The loading effect fills the word list and then
 * clears isLoading, which starts the auto-play effect. onSubmit fills outcome and reveals the
 * answer, and onNext either resets the per-question state or flags the session as complete.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalFocusManager
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.platform.LocalPlatformContext
import com.pelrefen.japanese.service.GraderPipeline
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * The session's state lives in remember blocks, so recomposition keeps progress, but the state is
 * lost when this composable leaves the composition.
 */
@Composable
fun DictationScreen(navController: NavController) {
    val app = AppContainer.instance
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val haptic = com.pelrefen.japanese.ui.util.rememberHaptic()

    // ── State ──────────────────────────────────────────────────────────────
    var wordDetails by remember { mutableStateOf<List<WordDetail>>(emptyList()) }
    // currentIndex always points into wordDetails, and getOrNull below turns an index past the end
    // into a null word instead of an exception.
    var currentIndex by remember { mutableIntStateOf(0) }
    var userInput by remember { mutableStateOf("") }
    var isRevealed by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(true) }
    var correctCount by remember { mutableIntStateOf(0) }
    var incorrectCount by remember { mutableIntStateOf(0) }
    var isSessionComplete by remember { mutableStateOf(false) }

    val grader = remember { GraderPipeline() }
    // One id is created per composition and passed with every SRS grade, so all answers from this
    // run share a session.
    val sessionId = remember { UUID.randomUUID().toString() }

    // Outcome for grading lock
    var outcome by remember { mutableStateOf<QuestionOutcome?>(null) }
    // Timer for response time
    var questionStartAt by remember { mutableStateOf(System.currentTimeMillis()) }
    
    // ── Data loading ───────────────────────────────────────────────────────
    val platformContext = LocalPlatformContext.current
    val prefs = platformContext.prefs("settings")
    // The level is "N5" both when the key is missing and when getString returns null.
    val level = prefs.getString("jlpt_target", "N5") ?: "N5"

    LaunchedEffect(Unit) {
        // This effect is keyed on Unit, so the word list loads only once per composition.
        wordDetails = loadDictationWords(level, app.wordRepository, app.database)
        isLoading = false
        // The timer restarts after loading so the load time is not counted in the first answer's
        // response time.
        questionStartAt = System.currentTimeMillis()
    }

    // currentWord is null while loading or when no words were returned, and the body receives that
    // null.
    val currentWord = wordDetails.getOrNull(currentIndex)

    // Auto-play when word changes
    LaunchedEffect(currentIndex, isLoading) {
        // The effect runs again only when the index or the loading flag changes, so revealing an
        // answer never replays the audio.
        if (!isLoading && currentWord != null && !isRevealed) {
            app.audioService.playWord(currentWord.word)
        }
    }

    // ── Session complete screen ────────────────────────────────────────────
    if (isSessionComplete) {
        DictationCompleteScreen(
            correctCount = correctCount,
            incorrectCount = incorrectCount,
            total = wordDetails.size,
            onDismiss = { navController.popBackStack() },
        )
        // The early return skips the Scaffold. The total is the full list size, so 7 correct and 3
        // incorrect out of 10 words means every word was answered.
        return
    }

    // ── Main layout ───────────────────────────────────────────────────────
    Scaffold(
        topBar = {
            dictationTopBar(currentIndex = currentIndex, totalCount = wordDetails.size, onBack = {
                navController.popBackStack()
            })
        },
    ) { paddingValues ->
        dictationBody(
            isLoading = isLoading,
            currentWord = currentWord,
            userInput = userInput,
            onUserInputChange = { userInput = it },
            isRevealed = isRevealed,
            outcome = outcome,
            onPlay = { word -> app.audioService.playWord(word) },
            onSubmit = {
                if (currentWord != null && userInput.isNotBlank()) {
                    // Blank input never reaches the grader, so submitting an empty field does
                    // nothing.
                    val isCorrect = grader.gradeDictation(userInput, currentWord)
                    outcome =
                        buildOutcome(
                            questionKind = QuestionKind.DICTATION_FILL,
                            layer = QuestionLayer.LAYER_2_ENGLISH,
                            direction = QuestionDirection.FORWARD,
                            isCorrect = isCorrect,
                            rawInput = userInput,
                            normalizedInput = grader.normalizeForComparison(userInput),
                            questionPrompt = "（听写输入）",
                            canonicalAnswer = currentWord.word,
                            questionStartAt = questionStartAt,
                        )
                    isRevealed = true
                    app.audioService.playFeedback(isCorrect)
                    haptic(androidx.compose.ui.hapticfeedback.HapticFeedbackTypeConstants.LONG_PRESS)

                    // SRS grading runs asynchronously, and the counters change only after
                    // gradeQuestion returns, so the tallies count only answers whose grading call
                    // has finished.
                    scope.launch {
                        app.srsEngine.gradeQuestion(
                            word = currentWord,
                            outcome = outcome!!,
                            layer = QuestionLayer.LAYER_2_ENGLISH,
                            direction = QuestionDirection.FORWARD,
                            mode = StudyMode.DICTATION,
                            sessionId = sessionId,
                        )
                        if (isCorrect) {
                            correctCount++
                        } else {
                            incorrectCount++
                        }
                    }
                }
            },
            onNext = {
                val nextIndex = currentIndex + 1
                if (nextIndex >= wordDetails.size) {
                    // With 10 words, pressing next at index 9 gives nextIndex 10, which is >= 10,
                    // so the session ends instead of advancing. An empty list also ends the
                    // session on the first press.
                    isSessionComplete = true
                } else {
                    currentIndex = nextIndex
                    userInput = ""
                    isRevealed = false
                    // Clearing outcome and isRevealed unlocks the next question and lets the
                    // auto-play effect play the new word.
                    outcome = null
                    questionStartAt = System.currentTimeMillis()
                    // Clearing focus drops focus from the text field before the next word.
                    focusManager.clearFocus()
                }
            },
            focusManager = focusManager,
            paddingValues = paddingValues,
        )
    }
}
