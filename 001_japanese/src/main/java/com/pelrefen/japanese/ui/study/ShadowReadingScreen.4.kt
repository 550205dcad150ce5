/*
 * Renders one shadow-reading example from a WordExample and lets the user switch kana readings on
 * or off. The on/off flag lives in a MutableState owned by the caller, which is read through
 * isKanaShown and written through setKanaShown, so a change redraws the sentence and the toggle
 * icon together.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelrefen.japanese.data.db.entity.WordExample
import com.pelrefen.japanese.ui.components.FuriganaSentence
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

// Draws one example: its Japanese sentence with furigana, a kana toggle
// button, and the Chinese translation, laid out in a column.
@Composable
private fun ShadowReadingExample(
    currentExample: WordExample,
    showKana: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(AppSpacing.xl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The kana flag is read again on every recomposition, so the readings above the sentence
        // follow the toggle without any local state.
        FuriganaSentence(
            sentence = currentExample.sentenceJa,
            sentenceKana = currentExample.sentenceKana,
            textSize = 22,
            textColor = MaterialTheme.colorScheme.onSurface,
            showKana = isKanaShown(showKana),
            useMeanings = true
        )

        Spacer(modifier = Modifier.height(AppSpacing.md))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The click writes the negation of the current value, so false becomes true and the
            // next click returns it to false.
            IconButton(onClick = { setKanaShown(showKana, !isKanaShown(showKana)) }) {
                // The icon gets the same state object, so it always matches what the sentence
                // shows.
                KanaToggleIconContent(showKana)
            }
        }

        Spacer(modifier = Modifier.height(AppSpacing.sm))
        // The Chinese translation is always shown, whatever the kana setting.
        Text(
            currentExample.sentenceZh,
            style = AppFont.body,
            color = AppColors.primary
        )
    }
}
