/*
 * Draws one vertical bar per amplitude sample in a fixed-height row. Both inputs are read from
 * MutableState during composition, so replacing the amplitude list or changing the recording state
 * elsewhere redraws the bars.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppSpacing

// Draws the row of amplitude bars for the shadow reading recording view.
@Composable
private fun ShadowReadingBars(
    amplitudes: MutableState<List<Float>>,
    recordingState: MutableState<RecordingState>
) {
    // The row is 60dp tall with bars centred vertically, so the tallest bar (52dp at amplitude 1)
    // still fits. SpaceEvenly spreads however many bars the list holds.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .padding(horizontal = AppSpacing.md),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An amplitude of 0.5 gives 8dp + 22dp = 30dp. An empty list draws no bars.
        amplitudes.value.forEach { amp ->
            // Minimum height of 8dp, growing by up to 44dp with the amplitude
            val barHeight = 8.dp + (amp * 44.dp)
            // Clipping before the background rounds the fill. A 2dp radius on a 4dp width gives
            // fully rounded ends.
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(barHeight)
                    .clip(RoundedCornerShape(2.dp))
                    .background(
                        if (recordingState.value == RecordingState.RECORDING)
                            AppColors.rateAgain.copy(alpha = 0.7f)
                        else
                            AppColors.primary.copy(alpha = 0.5f)
                    )
            )
        }
    }
}
