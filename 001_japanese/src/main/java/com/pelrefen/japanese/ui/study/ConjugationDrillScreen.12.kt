/*
 * Renders the inside of one answer option in the conjugation drill as a full-width row, with the
 * answer text at the start and an optional marking icon at the end. It extends ColumnScope, so
 * callers must invoke it from within a column-style scope, and they pass in the marking flags.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

// Content of one option button: a row that shows the answer text with a check or cross icon
// when the answer is marked correct or wrong.
@Composable
private fun ColumnScope.OptionButtonContent(
    text: String,
    isCorrect: Boolean?,
    isWrong: Boolean,
) {
    // SpaceBetween pushes the icon to the far end of the row; when no icon is drawn, the text
    // simply sits at the start.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Copying jpBody keeps the theme's other text settings and only overrides the size to
        // 18sp.
        Text(
            text = text,
            style = AppFont.jpBody.copy(fontSize = 18.sp),
            color = MaterialTheme.colorScheme.onSurface,
        )
        // There is no else branch, so with isCorrect null or false and isWrong false the row shows
        // text only.
        when {
            // Comparing the nullable flag with true treats null like false. This branch is checked
            // first, so if isCorrect is true and isWrong is also true, only the check icon
            // appears.
            isCorrect == true -> Icon(
                Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = AppColors.Success,
            )

            // A null contentDescription marks both icons as decorative, so accessibility services
            // announce only the text.
            isWrong -> Icon(
                Icons.Filled.Cancel,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = AppColors.Error,
            )
        }
    }
}
