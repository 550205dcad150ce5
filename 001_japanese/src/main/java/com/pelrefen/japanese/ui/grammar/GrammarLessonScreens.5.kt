/*
 * Renders a rounded, inset feedback box for a graded answer: a check or cancel icon beside the
 * verdict text, with the explanation below it when that text is non-empty.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

// Draws the verdict line with its icon and, when given, an explanation below it.
@Composable
fun AnswerNote(correct: Boolean, verdict: String, why: String) {
    // The clip comes before the background so the inset fill takes the rounded corners, and the
    // padding comes after it so the padded margin is filled too; the 6 dp spacing only appears
    // when the explanation is shown.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppRadius.sm))
            .background(AppColors.bgInset)
            .padding(AppSpacing.base),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon alone carries correctness through shape and tint, and the null content
            // description leaves it decorative, so accessibility services read the verdict text
            // instead.
            Icon(
                if (correct) Icons.Filled.CheckCircle else Icons.Filled.Cancel,
                null,
                Modifier.size(18.dp),
                tint = if (correct) AppColors.rateGood else AppColors.rateAgain,
            )
            Spacer(Modifier.width(AppSpacing.sm))
            Text(
                verdict,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
            )
        }
        // An empty explanation emits no second child, so the box shrinks to the verdict row with
        // no trailing gap.
        if (why.isNotEmpty()) Text(
            why,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp,
            lineHeight = 22.sp,
        )
    }
}
