/*
 * Renders a sentence as a row of tappable furigana units, a kana show/hide icon and label, and the
 * body of the word-lookup bottom sheet. The caller owns the shared MutableState holders for the
 * selected token, lookup result, loading flag and sheet visibility. FuriganaUnits passes them to
 * onTokenTapped, which writes them, and ModalSheetContent reads them back for MiniWordSheet. The
 * showKana flag controls both whether ruby is drawn and which text the label shows.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.service.WordLookupResult
import com.pelrefen.japanese.ui.listen.RubyText
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import kotlinx.coroutines.CoroutineScope

// This excerpt of the file holds the furigana row renderer, the show-kana toggle
// pieces and the bottom sheet content, plus the state accessors they use.
// Used here, declared in other parts:
//   private fun MiniWordSheet(token: String, result: WordLookupResult?, isLoading: Boolean)
//   private fun onTokenTapped(unit: FuriganaTapUnit, scope: CoroutineScope, selectedToken: MutableState<String>, lookupResult: MutableState<WordLookupResult?>, isLoading: MutableState<Boolean>, showSheet: MutableState<Boolean>, app: AppContainer, sentence: String)
@Composable
private fun FuriganaUnits(
    layout: FuriganaLayout,
    scope: CoroutineScope,
    selectedToken: MutableState<String>,
    lookupResult: MutableState<WordLookupResult?>,
    isLoading: MutableState<Boolean>,
    showSheet: MutableState<Boolean>,
    showKana: MutableState<Boolean>,
    app: AppContainer,
    sentence: String,
) {
    // Punctuation units get a bare Modifier, so they never start a lookup. Every other unit gets a
    // click lambda that is remembered on unit, scope, app and sentence, so recomposition reuses it
    // until one of those keys changes.
    layout.units.forEach { unit ->
        val tapModifier = if (unit.isPunct) Modifier
        else Modifier.clickable(
            onClick = remember(unit, scope, app, sentence) {
                { onTokenTapped(unit, scope, selectedToken, lookupResult, isLoading, showSheet, app, sentence) }
            }
        )
        // Bottom alignment keeps the base text of all segments on one line, even when only some of
        // them carry ruby above.
        Row(modifier = tapModifier, verticalAlignment = Alignment.Bottom) {
            unit.segments.forEach { seg ->
                // showKana 控制 ruby 显示；无 ruby 时直接显示主文字
                val useRuby = showKana.value && layout.hasRuby
                // Punctuation uses onSurface while tappable units use the primary colour, which
                // marks what can be tapped.
                RubyText(
                    segment = seg,
                    textSize = 17,
                    showRuby = useRuby,
                    color = if (unit.isPunct) MaterialTheme.colorScheme.onSurface else AppColors.primary,
                    dimBase = false,
                )
            }
        }
    }
}

/** 眼睛 icon（隐藏时划线），灰色 */
@Composable
private fun KanaToggleIcon(showKana: Boolean) {
    // The icon shows the current state, while the content description names the action a tap would
    // take.
    androidx.compose.material3.Icon(
        imageVector = if (showKana) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
        contentDescription = if (showKana) "隐藏注音" else "显示注音",
        modifier = Modifier.size(16.dp),
        tint = AppColors.textPlaceholder,
    )
}

/** 灰色小字 */
@Composable
private fun RowScope.KanaToggleLabel(
    showKana: Boolean,
    sentenceKana: String,
) {
    // When kana is on, the label shows the reading of the whole sentence; otherwise it shows a
    // prompt. The RowScope receiver means it can only be called inside a Row.
    androidx.compose.material3.Text(
        text = if (showKana) sentenceKana else "点击显示假名",
        style = AppFont.caption,
        color = AppColors.textPlaceholder,
    )
}

// ── 底部弹窗内容 ───────────────────────────────────────────────────────────────

@Composable
private fun ColumnScope.ModalSheetContent(
    selectedToken: MutableState<String>,
    lookupResult: MutableState<WordLookupResult?>,
    isLoading: MutableState<Boolean>,
) {
    // Reading .value here makes the sheet recompose whenever onTokenTapped changes the token, the
    // result or the loading flag.
    MiniWordSheet(
        token = selectedToken.value,
        result = lookupResult.value,
        isLoading = isLoading.value,
    )
}
