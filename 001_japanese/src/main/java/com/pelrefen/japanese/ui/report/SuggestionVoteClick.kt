/*
 * A click handler for a suggestion row's vote button that branches on whether the user may write.
 */
package com.pelrefen.japanese.ui.report

import com.pelrefen.japanese.data.api.SuggestionResponse

/**
 * 建议榜单行的投票点击：可写时切换投票，否则交给外部的登录提示。
 */
class SuggestionVoteClick(
    private val viewModel: SuggestionBoardViewModel,
    private val item: SuggestionResponse,
    private val onNeedLogin: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // canWrite is read at click time, so a later permission change takes effect.
        if (viewModel.canWrite) {
            viewModel.toggleVote(item)
        } else {
            onNeedLogin()
        }
    }
}
