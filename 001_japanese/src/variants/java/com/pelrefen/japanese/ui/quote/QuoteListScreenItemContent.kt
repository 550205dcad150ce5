/*
 * Renders one quote row of a lazy list as a full-width outlined card whose body is drawn by
 * QuoteItemContent. Tapping the card writes that row's index into the passed-in MutableState, so
 * whoever holds that state sees which quote was picked.
 */
package com.pelrefen.japanese.ui.quote

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelrefen.japanese.ui.components.DailyQuote
import com.pelrefen.japanese.ui.theme.AppRadius

class QuoteListScreenItemContent(
    private val items: List<DailyQuote>,
    private val selectedQuoteIndexDelegate: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // remember keyed on index keeps the same click lambda across recompositions until the
        // index changes, so clickable gets a stable callback.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(index) { { selectedQuoteIndexDelegate.value = index } }),
            shape = RoundedCornerShape(AppRadius.sm),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline),
            shadowElevation = 2.dp,
        ) {
            QuoteItemContent(index, item)
        }
    }
}
