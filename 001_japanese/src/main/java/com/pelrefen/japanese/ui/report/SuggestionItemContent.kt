/*
 * Renders one suggestion row of a lazy list by index. It takes the item from items and its busy
 * flag from the shared board state, then passes a cached vote click handler to SuggestionRow.
 */
package com.pelrefen.japanese.ui.report

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.pelrefen.japanese.data.api.SuggestionResponse

class SuggestionItemContent(
    private val items: List<SuggestionResponse>,
    private val viewModel: SuggestionBoardViewModel,
    private val uiState: State<SuggestionBoardUiState>,
    private val onNeedLogin: () -> Unit,
){
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Reading uiState.value here makes the row recompose when busyIds changes.
        val busy = uiState.value.busyIds.contains(item.id)
        // 点击回调按 viewModel 与 item 缓存，避免每次重组重新创建
        val onVote = remember(viewModel, item) { SuggestionVoteClick(viewModel, item, onNeedLogin) }
        SuggestionRow(item, busy, onVote)
    }
}
