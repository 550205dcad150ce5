/*
 * Shows a circular speaker button that, when tapped, passes its sentence to speakSentence in a
 * coroutine. Nothing is drawn until AppContainer reports it is initialized. A fixed 44dp tap area
 * holds a tinted disc of the given size, with an icon half that size.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.ui.theme.AppColors
import kotlinx.coroutines.launch

// Speak button for grammar sentences.

@Composable
fun GrammarSpeakButton(
    sentence: String,
    size: Int = 30,
) {
    // Skip rendering if AppContainer is not initialized yet.
    if (!AppContainer.isInitialized) return
    // The scope is tied to this composition, so coroutines it launches are cancelled when the
    // button leaves the screen.
    val scope = rememberCoroutineScope()
    // Keyed on scope and sentence, so the click lambda is rebuilt only when the text changes, and
    // each tap starts its own coroutine.
    val speakAction = remember<() -> Unit>(scope, sentence) {
        { scope.launch { speakSentence(sentence) } }
    }
    // The outer box stays 44dp whatever size is passed, and it carries the accessibility label.
    Box(
        modifier =
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .clickable(onClick = speakAction)
                .semantics { contentDescription = "speak_sentence" },
        contentAlignment = Alignment.Center,
    ) {
        // This is the visible disc: with the default 30, a 30dp circle sits centred in the 44dp
        // area.
        Box(
            modifier =
                Modifier
                    .size(size.dp)
                    .clip(CircleShape)
                    .background(AppColors.primaryLight),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is half the disc (30 gives 15dp), and it has no description because the
            // outer box already has one.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                contentDescription = null,
                modifier = Modifier.size((size * 0.5f).dp),
                tint = AppColors.primary,
            )
        }
    }
}
