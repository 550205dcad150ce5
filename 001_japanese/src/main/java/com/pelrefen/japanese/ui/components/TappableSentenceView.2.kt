/*
 * Renders the body of a small word sheet. While a lookup is in flight, it shows the tapped token
 * above a spinner. Once the lookup finishes, it passes the lookup result to the card composable
 * for that result's variant.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelrefen.japanese.service.WordLookupResult
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

// Mini word sheet: shows the token with a progress indicator while a lookup runs,
// otherwise the card that matches the lookup result.
@Composable
private fun MiniWordSheet(
    token: String,
    result: WordLookupResult,
    isLoading: Boolean,
) {
    // The outer padding and spacing apply in both states, so the sheet keeps the same insets when
    // the spinner is replaced by a card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.xl, vertical = AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        // isLoading takes priority, so result is ignored entirely while loading, whatever it
        // holds.
        if (isLoading) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The token uses the Japanese title style, so the word being looked up is visible
                // before any result arrives.
                Text(
                    token,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = AppFont.jpTitle,
                )
                CircularProgressIndicator(color = AppColors.primary)
            }
        } else {
            // Each variant maps to its own card. NotFound is the only branch that receives the
            // tapped token, together with its debug value; the other branches pass only data taken
            // from the result.
            when (result) {
                is WordLookupResult.Builtin -> BuiltinWordCard(result)
                is WordLookupResult.External -> ExternalWordCard(result.word, result.origin)
                is WordLookupResult.Particle -> ParticleCard(result.particle)
                is WordLookupResult.NotFound -> NotFoundCard(token, result.debug)
            }
        }
    }
}
