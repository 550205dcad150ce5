/*
 * Maps each review rating to the text, fill and border colours of its button, using fixed app
 * colours for AGAIN and EASY and theme colours for every other rating.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.ui.theme.AppColors

/** 评分按钮三色样式（content / container / border） */
data class RatingButtonStyle(
    val contentColor: Color,
    val containerColor: Color,
    val borderColor: Color,
)

/**
 * Marked composable because the fallback branch reads MaterialTheme.colorScheme, which is only
 * available inside a composition.
 */
@Composable
fun ReviewRating.buttonStyle(): RatingButtonStyle = when (this) {
    /**
     * The border is drawn at half opacity.
     */
    ReviewRating.AGAIN -> RatingButtonStyle(
        contentColor = AppColors.rateAgain, containerColor = AppColors.rateAgainBg,
        borderColor = AppColors.rateAgainBd.copy(alpha = 0.5f),
    )
    /**
     * The transparent border leaves only the solid primary fill visible, with white text on it.
     */
    ReviewRating.EASY -> RatingButtonStyle(
        contentColor = Color.White, containerColor = AppColors.primary,
        borderColor = Color.Transparent,
    )
    else -> RatingButtonStyle(
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        containerColor = MaterialTheme.colorScheme.surface,
        borderColor = MaterialTheme.colorScheme.outline,
    )
}
