/*
 * Holds fixed composable lambdas for the grammar screen as single shared object properties.
 * Callers reuse the same instances rather than building new lambdas on each call.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelrefen.japanese.data.exam.GrammarLesson
import com.pelrefen.japanese.ui.theme.AppColors

internal object GrammarScreenSingletons {
    /**
     * Theme-tinted feedback icon whose content description is 纠错.
     */
    val lambda640121044: @Composable () -> Unit = { Icon(Icons.Filled.Feedback, "纠错", tint = MaterialTheme.colorScheme.onSurfaceVariant) }
    /**
     * Button-style content for returning to the grammar library, since it takes a RowScope
     * receiver.
     */
    val lambda795862575: @Composable RowScope.() -> Unit = { Text("回到语法库") }
    /**
     * Small cancel icon described as 清空, drawn at 18dp in the placeholder text color.
     */
    val lambda1421775308: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Cancel,
            "清空",
            modifier = Modifier.size(18.dp),
            tint = AppColors.textPlaceholder
        )
    }

    // 不渲染任何内容
    val lambda1592081557: @Composable (GrammarLesson) -> Unit =
        { }
}
