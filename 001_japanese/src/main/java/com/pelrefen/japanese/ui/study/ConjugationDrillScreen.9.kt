/*
 * Lays out the body of one conjugation drill card as a centred, full-width column: the word's
 * heading, its kana line when it differs, the meaning, and a pill naming the form to pick. All
 * text comes from the question, and the caller's ColumnScope only hosts it.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.db.entity.readingIfDistinct
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

// Card content for a single drill question: the kanji or kana heading, the
// reading when it differs, the meaning and the prompt naming the target form.
@Composable
private fun ColumnScope.DrillQuestionColumnContent(question: DrillQuestion) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The heading falls back to kana when kanji is null, so a kana-only word still gets a
        // title.
        Text(
            text = question.word.kanji ?: question.word.kana,
            color = MaterialTheme.colorScheme.onSurface,
            style = AppFont.jpTitle,
        )
        // The null check only decides whether the second line appears, and that line shows
        // word.kana rather than the returned value.
        val reading = question.word.readingIfDistinct
        if (reading != null) {
            // The spacer sits inside the branch, so no gap is left when the kana line is skipped.
            Spacer(Modifier.height(AppSpacing.xs))
            Text(
                text = question.word.kana,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = AppFont.jpKana.copy(fontSize = 16.sp),
            )
        }
        Spacer(Modifier.height(AppSpacing.sm))
        Text(
            text = question.word.primaryMeaning,
            color = AppColors.textSecondary,
            style = AppFont.body,
        )
        Spacer(Modifier.height(AppSpacing.base))
        // Clip comes before background so the fill follows the rounded shape, and padding comes
        // after it so the pill's colour surrounds the text.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(AppRadius.full))
                .background(AppColors.primaryLight)
                .padding(horizontal = AppSpacing.base, vertical = AppSpacing.xs),
        ) {
            // The prompt joins a fixed Chinese "please choose" prefix with the target form's
            // display name.
            Text(
                text = "请选择 ${question.targetForm.displayName}",
                color = AppColors.primaryText,
                style = AppFont.caption.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}
