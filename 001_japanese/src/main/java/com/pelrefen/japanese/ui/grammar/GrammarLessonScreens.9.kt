/*
 * Renders the intro step of a grammar lesson inside the caller's Column: each example sentence
 * with a listen button, and its translation once the caller sets showTranslations. The flag is
 * owned by the caller; this composable only reads it and calls onShowTranslations when the pill is
 * tapped, and it offers no way to hide translations again.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.GrammarLesson
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

// Intro step content: the example sentences with their optional translations
// and the toggle that reveals the translations.
@Composable
private fun ColumnScope.IntroStepContent(
    lesson: GrammarLesson,
    showTranslations: Boolean,
    onShowTranslations: () -> Unit,
) {
    lesson.examples.forEach { ex ->
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            ) {
                // Weight gives the sentence all the width left after the speak button, so long
                // sentences wrap instead of pushing the button off the row.
                Box(Modifier.weight(1f)) {
                    GrammarSentence(ex.sentence, ex.reading, true, 17)
                }
                // Listen button — reads the full example sentence.
                GrammarSpeakButton(sentence = ex.sentence)
            }
            // The translation sits under its own sentence row, 4.dp below it, inside the same
            // per-example Column.
            if (showTranslations) {
                Text(
                    ex.translation,
                    fontSize = 13.sp,
                    color    = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    // The pill is shown only while translations are hidden, so it disappears once the caller flips
    // the flag.
    if (!showTranslations) {
        // Clip comes before clickable so the ripple follows the rounded shape, and padding comes
        // after it so the padded area is also tappable.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(AppRadius.full))
                .clickable(onClick = onShowTranslations)
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No content description is given because the text beside the icon already labels the
            // action.
            Icon(Icons.Filled.Translate, null,
                modifier = Modifier.size(14.dp), tint = AppColors.primary)
            Spacer(Modifier.width(6.dp))
            Text("看译文", fontSize = 13.sp, color = AppColors.primary)
        }
    }
}
