/*
 * Renders one routed practice question and takes the answer to it. The caller owns `revealed` and
 * `feedback`, and this composable keeps only the typed text and the tapped option locally. Answers
 * go out through `onSubmit` as either the option text or the typed string. After the reveal, a
 * null `feedback` is treated as a correct answer: it shows a success line instead of the error
 * card. `onNext` is reached either by the Next button or by `AutoAdvanceOnCorrect`, and both are
 * gated by the auto-advance setting.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.displayWithReading
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.service.Feedback
import com.pelrefen.japanese.service.RoutedQuestion
import com.pelrefen.japanese.service.RoutedQuestionKind
import com.pelrefen.japanese.ui.components.ClearInputIcon
import com.pelrefen.japanese.ui.components.ErrorFeedbackCard
import com.pelrefen.japanese.ui.components.PracticeLayout
import com.pelrefen.japanese.ui.components.PracticeOptionRow
import com.pelrefen.japanese.ui.components.PracticePrimaryButton
import com.pelrefen.japanese.ui.components.PracticeQuestionCard
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

import kotlinx.coroutines.launch

@Composable
fun RoutedQuestionContent(
    question: RoutedQuestion,
    detail: WordDetail,
    revealed: Boolean,
    feedback: Feedback?,
    onSubmit: (String) -> Unit,
    onNext: () -> Unit
) {
    val app = AppContainer.instance
    val scope = rememberCoroutineScope()
    val word = detail.word
    // Both local states are keyed on `question`, so a new question starts with an empty field and
    // no selection; without the key, the previous answer would carry over.
    var input by remember(question) { mutableStateOf("") }
    // Holds the text of the tapped option, the `ja` sentence for usage options, and each row
    // compares itself against it to show the pick.
    var selected by remember(question) { mutableStateOf<String?>(null) }
    // This one flag decides two things: whether the Next button appears, and whether
    // `AutoAdvanceOnCorrect` moves on by itself.
    val autoAdvance = rememberAutoAdvanceEnabled()

    // Dictation questions play the word's audio as soon as they appear.
    if (question.kind == RoutedQuestionKind.DICTATION) {
        // Keyed on `question`, so the audio plays once when a dictation question appears rather
        // than on every recomposition.
        LaunchedEffect(question) { app.audioService.playWord(word) }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(AppSpacing.sm))
        PracticeQuestionCard {
            // The `when` is an expression and must cover every kind, so `FLIP` is given an empty
            // label.
            val kindLabel = when (question.kind) {
                RoutedQuestionKind.READING_SPELL, RoutedQuestionKind.READING_CHOICE -> "这个词怎么读？"
                RoutedQuestionKind.DICTATION -> "听音频，写出假名"
                RoutedQuestionKind.SYNONYM_CHOICE -> "哪个词是这个意思？"
                RoutedQuestionKind.USAGE_CHOICE -> "哪一句用得对？"
                RoutedQuestionKind.PRODUCTION_SPELL -> "用日语怎么说？"
                RoutedQuestionKind.FLIP -> ""
            }
            Text(
                kindLabel,
                style = AppFont.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(AppSpacing.md))
            when (question.kind) {
                RoutedQuestionKind.READING_SPELL, RoutedQuestionKind.READING_CHOICE -> Text(
                    question.prompt,
                    style = AppFont.jpTitle,
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center
                )
                // The circle has no content and acts only as a tap target to replay the word,
                // launched in the remembered scope tied to this composition.
                RoutedQuestionKind.DICTATION -> Surface(
                    modifier = Modifier.size(80.dp)
                        .clip(CircleShape)
                        .clickable { scope.launch { app.audioService.playWord(word) } },
                    shape = CircleShape,
                    color = AppColors.primaryLight,
                    border = BorderStroke(2.dp, AppColors.primary.copy(alpha = 0.3f))
                ) { }
                RoutedQuestionKind.USAGE_CHOICE -> Text(
                    question.prompt,
                    style = AppFont.jpKana.copy(fontSize = 28.sp, fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center
                )
                else -> Text(
                    question.prompt,
                    style = AppFont.heading.copy(fontSize = 24.sp),
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center
                )
            }
        }

        Spacer(Modifier.height(AppSpacing.xl))
        if (question.kind == RoutedQuestionKind.SYNONYM_CHOICE || question.kind == RoutedQuestionKind.READING_CHOICE) {
            // Options are matched by text. Reading choices compare against `kana`, while synonym
            // choices compare against `kanji`, falling back to `kana` when the word has no kanji.
            // So for a word whose `kanji` is null, the option equal to its `kana` is the one
            // marked correct.
            val answerKey = when (question.kind) {
                RoutedQuestionKind.READING_CHOICE -> word.kana
                else -> word.kanji ?: word.kana
            }
            question.options.forEachIndexed { idx, opt ->
                PracticeOptionRow(
                    revealed = revealed,
                    isCorrect = opt == answerKey,
                    isSelected = opt == selected,
                    letter = ('A' + idx).toString(),
                    onClick = { selected = opt; onSubmit(opt) }
                ) { textColor ->
                    Text(opt, style = AppFont.jpKana.copy(fontWeight = FontWeight.Medium), color = textColor)
                }
                Spacer(Modifier.height(AppSpacing.sm))
            }
        } else if (question.kind == RoutedQuestionKind.USAGE_CHOICE) {
            // Usage options carry their own `isCorrect` flag instead of being matched against a
            // key, and they are numbered 1, 2, 3 rather than lettered.
            question.usageOptions.forEachIndexed { idx, opt ->
                PracticeOptionRow(
                    revealed = revealed,
                    isCorrect = opt.isCorrect,
                    isSelected = opt.ja == selected,
                    letter = (idx + 1).toString(),
                    onClick = { selected = opt.ja; onSubmit(opt.ja) }
                ) { textColor ->
                    Text(opt.ja, style = AppFont.jpBody, color = textColor)
                }
                Spacer(Modifier.height(AppSpacing.sm))
            }
        } else if (!revealed) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text(if (question.kind == RoutedQuestionKind.PRODUCTION_SPELL) "输入日语" else "输入假名")
                },
                trailingIcon = { ClearInputIcon(input) { input = "" } },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrect = false,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = { if (input.isNotBlank()) onSubmit(input) }),
                singleLine = true,
                shape = PracticeLayout.inputShape
            )
            Spacer(Modifier.height(AppSpacing.base))
            PracticePrimaryButton("确认", { onSubmit(input) }, enabled = input.isNotBlank())
        }

        if (revealed) {
            Spacer(Modifier.height(AppSpacing.base))
            // This null check is the file's only test of correctness: `feedback == null` after the
            // reveal means the answer was right.
            if (feedback != null) {
                ErrorFeedbackCard(
                    feedback = feedback,
                    onPlayAudio = { scope.launch { app.audioService.playWord(word) } }
                )
            } else {
                Text("正确!", style = AppFont.heading.copy(color = AppColors.success))
                Spacer(Modifier.height(AppSpacing.xs))
                // On a correct answer, the word and its reading are echoed with the primary
                // meaning so the learner still sees the full entry.
                Text(
                    "${word.displayWithReading} · ${word.primaryMeaning}",
                    style = AppFont.body,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Whether Next is shown is left to `AnswerAutoAdvance`, which receives the setting and
            // the correctness flag. This keeps the button and the automatic advance from
            // disagreeing.
            if (AnswerAutoAdvance.showsNextButton(autoAdvance, feedback == null)) {
                Spacer(Modifier.height(AppSpacing.base))
                PracticePrimaryButton("下一个", onNext)
            }
        }
        Spacer(Modifier.height(AppSpacing.xl))
    }
    // Placed after the `Column` and recomposed with it, keyed on `question` so each question is
    // handled separately. `isCorrect` is derived from `feedback` even before any answer is given,
    // which is why `revealed` is passed alongside it.
    AutoAdvanceOnCorrect(
        questionKey = question,
        enabled = autoAdvance,
        revealed = revealed,
        isCorrect = feedback == null,
        onAdvance = onNext
    )
}
