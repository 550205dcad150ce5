/*
 * Renders the listening-quiz card body: a round tap target that reads the example sentence aloud,
 * then the question and target word once a sentence has been played. The caller owns hasPlayed. A
 * tap launches the play action in the caller's scope, which asks the app's TTS to speak the
 * example's Japanese text and then sets the flag. Because composition reads the flag, setting it
 * makes the card recompose and replace the hint with the question.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.WordExample
import com.pelrefen.japanese.data.db.entity.getReadingIfDistinct
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ---------- 听力辨词 ----------

/**
 * 听力题卡片内容：圆形播放按钮；播放过后显示题目、读音和词，
 * 未播放时显示点击播放的提示。
 */
@Composable
private fun ListeningQuestionContent(
    scope: CoroutineScope,
    app: AppContainer,
    example: WordExample,
    currentWord: WordDetail,
    hasPlayed: MutableState<Boolean>,
) {
    // 圆形播放按钮
    Surface(
        shape = CircleShape,
        color = AppColors.primaryLight,
        border = BorderStroke(2.dp, AppColors.primary.copy(alpha = 0.3f)),
        modifier = Modifier
            .size(80.dp)
            .clip(CircleShape)
            .clickable {
                // listeningQuizPlayAction is not a suspend function, so the launched coroutine
                // just runs it once per tap; every tap speaks again.
                scope.launch { listeningQuizPlayAction(app, example, currentWord, hasPlayed) }
            },
    ) {}
    Spacer(Modifier.height(AppSpacing.md))
    // Nothing in this code sets the flag back to false, so the question stays visible until the
    // caller resets it.
    if (hasPlayed.value) {
        Column(Modifier.testTag("listenQuiz.question"), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "这句话里的这个词是什么意思？",
                style = AppFont.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(AppSpacing.xs))
            // The kana line appears only when getReadingIfDistinct returns non-null; the text
            // shown is kana, not that returned value.
            if (currentWord.word.getReadingIfDistinct() != null) {
                Text(
                    currentWord.word.kana,
                    style = AppFont.caption.copy(fontSize = 12.sp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Falls back to kana when kanji is null, so words written only in kana still show a
            // headword.
            Text(
                currentWord.word.kanji ?: currentWord.word.kana,
                style = AppFont.jpKana.copy(fontSize = 24.sp),
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    } else {
        Text(
            "点击播放听力",
            style = AppFont.body,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Returns after requesting speech; it does not wait for playback to finish before flipping the
 * flag.
 */
private fun listeningQuizPlayAction(
    app: AppContainer,
    example: WordExample,
    word: WordDetail,
    hasPlayed: MutableState<Boolean>,
) {
    // 用 TTS 读这一段例句
    app.tts.speak(example.japanese)
    // Set after the speak call, so the question is revealed only once speech has been requested.
    hasPlayed.value = true
}
