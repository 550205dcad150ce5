/*
 * Private value type pairing an icon and title with a route and optional ProFeature.
 */
package com.pelrefen.japanese.ui.profile

import androidx.compose.ui.graphics.vector.ImageVector
import com.pelrefen.japanese.domain.model.ProFeature

private data class ExamToolRow(
    val icon: ImageVector,
    val title: String,
    val route: String,
    val feature: ProFeature?
)
