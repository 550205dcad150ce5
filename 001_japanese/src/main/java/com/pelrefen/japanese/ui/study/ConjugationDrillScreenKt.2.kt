/*
 * Draws the navigation header for one word in a conjugation drill: a back button, the word itself
 * and a forward button spread across a full-width row. The buttons only ask the view model to
 * move, and their enabled state comes from where currentWord sits in state.words. The caller must
 * pass a currentWord taken from that same list, because the lookup matches by equality.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.readingIfDistinct
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

// Content of the conjugation table tab: the previous and next word buttons
// around the current word's kanji, kana and primary meaning.
@Composable
private fun ColumnScope.ConjugationTableContent(
    viewModel: ConjugationViewModel,
    state: ConjugationUiState,
    currentWord: Word
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(AppSpacing.base),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        IconButton(
            onClick = { viewModel.previousWord() },
            enabled = state.words.indexOf(currentWord) > 0
        ) {
            Icon(Icons.Default.ArrowBack, contentDescription = "Previous")
        }
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = currentWord.kanji ?: currentWord.kana,
                style = AppFont.jpTitle.copy(fontSize = 32.sp),
                color = MaterialTheme.colorScheme.onSurface
            )
            // The smaller kana line appears only when readingIfDistinct is non-null. Otherwise the
            // title stands alone above the meaning.
            if (currentWord.readingIfDistinct != null) {
                Text(
                    text = currentWord.kana,
                    style = AppFont.jpKana.copy(fontSize = 16.sp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Text(
                text = currentWord.primaryMeaning,
                style = AppFont.body,
                color = AppColors.textSecondary
            )
        }
        IconButton(
            onClick = { viewModel.nextWord() },
            enabled = state.words.indexOf(currentWord) < state.words.lastIndex
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Next")
        }
    }
}
