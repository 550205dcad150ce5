/*
 * Builds pieces of a dictation practice screen: a round button that plays a word's reading, a
 * clear icon for the typed answer, and a result panel shown once an answer is judged. Both
 * playback paths choose the reading the same way, then pass it through yomigana and playbackVoice
 * before the TTS player speaks it. The result panel reads the shared state holders for outcome,
 * current index and word details, and leaves moving on to the advance callback supplied by the
 * caller.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.ui.components.ClearInputIcon
import com.pelrefen.japanese.ui.components.PracticePrimaryButton
import com.pelrefen.japanese.ui.components.SoftBadge
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Adds the question area to the caller's Column: a circular tap target that plays the word, then
 * the instruction text and the part-of-speech badge.
 */
@Composable
private fun ColumnScope.dictationQuestionCard(scope: kotlinx.coroutines.CoroutineScope, app: AppContainer, word: Word) {
        Surface(
            modifier = Modifier
                .size(88.dp)
                .clip(CircleShape)
                .clickable {
                    // Speaking is launched on the caller's coroutine scope, so the click handler
                    // returns at once.
                    scope.launch {
                        // ifEmpty falls back to the kana list only when pronunciations is empty;
                        // if both lists are empty, the tap plays nothing.
                        val pool = word.pronunciations.ifEmpty { word.kana }
                        if (pool.isNotEmpty()) {
                            // Only the first entry is spoken, e.g. pronunciations [a, b] always
                            // plays a.
                            val kana = pool.first()
                            app.ttsPlayer.speak(yomigana(kana, word.id), voice = playbackVoice(word, kana, app), word = word)
                        }
                    }
                },
            shape = CircleShape,
            color = AppColors.primaryLight,
            border = BorderStroke(2.dp, AppColors.primary.copy(alpha = 0.3f)),
        ) {
        }
        Spacer(Modifier.height(AppSpacing.md))
        // The caption reads "listen to the pronunciation, write the kana".
        Text("听发音，写出假名", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(AppSpacing.sm))
        SoftBadge(text = word.partOfSpeech, bg = MaterialTheme.colorScheme.surfaceVariant, fg = MaterialTheme.colorScheme.onSurfaceVariant)
}
@Composable
private fun userInputClearIcon(userInput: MutableState<String>, isRevealed: MutableState<Boolean>) {
                // Clearing is disabled once the answer is revealed, so the judged input stays on
                // screen; the remembered onClear has no keys and keeps the userInput holder it
                // first captured.
                ClearInputIcon(
                    text = userInputOf(userInput),
                    enabled = !isRevealedOf(isRevealed),
                    onClear = remember { { setUserInput(userInput, "") } },
                )
}
/**
 * Shows the judged result with its colours, a replay button and, when allowed, a button that calls
 * advance.
 */
@Composable
private fun AnimatedVisibilityScope.answerResult(isCorrect: Boolean, scope: kotlinx.coroutines.CoroutineScope, app: AppContainer, word: Word, autoAdvance: kotlin.Boolean, advance: () -> kotlin.Unit, outcome: MutableState<String>, currentIndex: MutableIntState, wordDetails: MutableState<List<WordDetail>>) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(AppRadius.md),
                    color = if (isCorrect) AppColors.rateGoodBg else AppColors.rateAgainBg,
                    border = BorderStroke(1.dp, if (isCorrect) AppColors.rateGoodBd else AppColors.rateAgainBd),
                ) {
                    answerResultContent(isCorrect, word, outcome, scope, app)
                }
                Spacer(Modifier.height(AppSpacing.base))
                OutlinedButton(
                    onClick = remember(scope, app, word) {
                        {
                            scope.launch {
                                val pool = word.pronunciations.ifEmpty { word.kana }
                                if (pool.isNotEmpty()) {
                                    val kana = pool.first()
                                    app.ttsPlayer.speak(yomigana(kana, word.id), voice = playbackVoice(word, kana, app), word = word)
                                }
                            }
                        }
                    },
                    shape = RoundedCornerShape(AppRadius.full),
                    border = BorderStroke(1.dp, AppColors.primary),
                ) {
                }
                // AnswerAutoAdvance decides from the autoAdvance setting and correctness whether a
                // manual next button is shown.
                if (AnswerAutoAdvance.showsNextButton(autoAdvance, isCorrect)) {
                    Spacer(Modifier.height(AppSpacing.base))
                    // The label is "next word" while the index is before the last detail and "view
                    // results" on the last; with 10 details, index 8 shows next word and index 9
                    // shows view results.
                    PracticePrimaryButton(
                        text = if (currentIndexOf(currentIndex) < wordDetailsOf(wordDetails).size - 1) "下一词" else "查看结果",
                        onClick = advance,
                    )
                }
            }
}
