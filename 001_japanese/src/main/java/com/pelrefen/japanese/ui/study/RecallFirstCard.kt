/*
 * Draws the recall-first gate's two controls: a tappable card face and a full-width button. The
 * card face shows a word's JLPT level, its display form and an optional part of speech, but never
 * its meaning. Both controls only call the caller's onReveal, so the hidden or revealed state
 * belongs to the caller. The two test tags at the end let UI tests find each control.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.displayWord
import com.pelrefen.japanese.domain.model.JLPTLevel
import com.pelrefen.japanese.ui.components.GradientButton
import com.pelrefen.japanese.ui.components.LevelSoftBadge
import com.pelrefen.japanese.ui.components.SoftBadge
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

// Card face used by the recall-first gate: level, word, part-of-speech and a tap
// hint — the meaning is withheld until the learner reveals it.
@Composable
fun RecallFirstCardFace(
    word: Word,
    onReveal: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters here. clip comes before clickable so the press ripple stays inside
    // the rounded corners. padding comes after clickable so the whole padded card responds to a
    // tap, not only its content.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppRadius.md))
            .clickable(onClick = onReveal)
            .testTag(RECALL_FIRST_CARD_TAG)
            .padding(horizontal = 20.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // The level name and the tint both come from word.jlptLevel, so the badge colour always
        // matches the level it names.
        LevelSoftBadge(
            levelName = JLPTLevel.displayName(word.jlptLevel),
            color = AppColors.jlptColor(word.jlptLevel),
        )

        Spacer(Modifier.height(AppSpacing.lg))

        Text(
            text = word.displayWord,
            style = AppFont.jpTitle,
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
        )

        // The spacer sits inside this check, so a blank or whitespace-only part of speech leaves
        // no empty gap between the word and the prompt.
        if (word.partOfSpeech.isNotBlank()) {
            Spacer(Modifier.height(AppSpacing.md))
            SoftBadge(
                text = word.partOfSpeech,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                background = MaterialTheme.colorScheme.surfaceVariant,
            )
        }

        Spacer(Modifier.height(AppSpacing.xl))

        // This fixed prompt asks the learner to recall the reading and meaning first; it is the
        // same for every word.
        Text(
            text = "先想一想：怎么读、什么意思",
            style = AppFont.body,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(AppSpacing.base))

        // A pill-shaped chip repeats the tap hint with an eye icon, drawn on the light primary
        // colour.
        Surface(
            shape = RoundedCornerShape(AppRadius.full),
            color = AppColors.primaryLight,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // contentDescription is null because the text beside the icon already states the
                // action, so screen readers skip the icon.
                Icon(
                    Icons.Filled.Visibility,
                    contentDescription = null,
                    tint = AppColors.primary,
                    modifier = Modifier.size(14.dp),
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    "点一下显示答案",
                    style = AppFont.caption,
                    color = AppColors.primary,
                )
            }
        }
    }
}

// The gate's "show answer" control: a full-width gradient button.
@Composable
fun RevealAnswerBar(
    onReveal: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The height, padding and test tag are appended after the caller's modifier, so a caller
    // cannot drop the tag that tests rely on.
    GradientButton(
        text = "显示答案",
        onClick = onReveal,
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .testTag(REVEAL_ANSWER_BUTTON_TAG),
        contentPadding = PaddingValues(vertical = 13.dp),
        icon = Icons.Filled.Visibility,
    )
}

/**
 * These tags are public so UI tests can find the card and the button; renaming either string
 * breaks any lookup that matches on it.
 */
const val RECALL_FIRST_CARD_TAG = "recall_first_card"
const val REVEAL_ANSWER_BUTTON_TAG = "reveal_answer_button"
