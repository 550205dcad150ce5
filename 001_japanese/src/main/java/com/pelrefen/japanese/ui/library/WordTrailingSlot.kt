/*
 * Binds one word to a composable that takes a word, so it can fill a slot expecting a no-argument
 * composable.
 */
package com.pelrefen.japanese.ui.library

import androidx.compose.runtime.Composable
import com.pelrefen.japanese.data.db.entity.Word

internal class WordTrailingSlot(
    private val trailing: @Composable (Word) -> Unit,
    private val word: Word,
) {
    @Composable
    operator fun invoke() {
        trailing(word)
    }
}
