/*
 * Drives a report screen with two tabs: the user's own reports and a board. Every change goes
 * through one state flow that the screen observes. Loading first waits for the linker to allow it,
 * then fetches a summary and the user's list. The board is fetched the first time its tab is
 * picked. Issue submission checks the text fields, sends them, then refreshes the user's list so
 * the new entry shows.
 */
package com.pelrefen.japanese.ui.report

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.data.exam.DefaultExamLinker
import com.pelrefen.japanese.data.exam.ExamLinker
import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.examLog
import com.pelrefen.japanese.data.exam.toExamState
import com.pelrefen.japanese.data.report.IssueEnv
import com.pelrefen.japanese.data.report.IssueFieldLabels
import com.pelrefen.japanese.data.report.IssueKind
import com.pelrefen.japanese.data.report.ReportRepository
import com.pelrefen.japanese.data.report.ReportSource
import com.pelrefen.japanese.data.report.ReportUnreadBadge
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ReportCenterViewModel — 「我的报告」页状态。
 * 依赖可注入，默认使用 ReportRepository 与 DefaultExamLinker。
 */
class ReportCenterViewModel(
    private val source: ReportSource = ReportRepository,
    private val linker: ExamLinker = DefaultExamLinker,
) : ViewModel() {

    /**
     * Every method changes this single state by copying it, so fields set by one call survive the
     * others.
     */
    private val _ui = MutableStateFlow(ReportCenterUi())
    val ui: StateFlow<ReportCenterUi> = _ui.asStateFlow()

    /** 首次加载：先确认绑定状态，有阻断状态则展示，否则拉取数据。 */
    fun load() {
        _ui.update { it.copy(state = ExamLoadState.Loading) }
        viewModelScope.launch {
            // A non-null result from ensure() is shown as the screen state and stops the load
            // before any report data is fetched.
            val block = linker.ensure()
            if (block != null) {
                _ui.update { it.copy(state = block) }
                return@launch
            }
            refreshNow()
        }
    }

    /** 静默刷新，不触发绑定检查。 */
    fun refresh() {
        viewModelScope.launch { refreshNow() }
    }

    private suspend fun refreshNow() {
        try {
            // Summary and list are fetched one after the other, and the state is only updated once
            // both return, so a failure in either leaves the earlier data in place.
            val summary = source.summary()
            val mine = source.mine(50)
            _ui.update {
                it.copy(
                    state = ExamLoadState.Ready,
                    summary = summary,
                    items = mine,
                )
            }
            // 清掉未读徽标。
            ReportUnreadBadge.markSeen()
            // 同步服务端已读状态。
            viewModelScope.launch { source.markRepliesRead() }
        } catch (e: Exception) {
            examLog("Report", "我的报告拉取失败：${e.message}")
            // 刷新失败时若已有数据则保留展示，不回到错误态。
            _ui.update {
                // For example, if a retry fails while ten items are already on screen, the state
                // goes back to Ready and the items stay; with no items, the exception becomes an
                // error state.
                it.copy(state = if (it.items.isEmpty()) e.toExamState() else ExamLoadState.Ready)
            }
        }
    }

    fun select(tab: ReportTab) {
        _ui.update { it.copy(tab = tab) }
        // The board is fetched only once through tab switching, because boardLoaded is set even
        // when the fetch fails. Calling loadBoard() directly fetches it again.
        if (tab == ReportTab.BOARD && !_ui.value.boardLoaded) loadBoard()
    }

    fun loadBoard() {
        viewModelScope.launch {
            try {
                val b = source.board(30)
                _ui.update {
                    it.copy(
                        board = b.items ?: emptyList(),
                        boardLoaded = true,
                        boardDays = b.days ?: 30,
                    )
                }
            } catch (e: Exception) {
                examLog("Report", "找错榜拉取失败：${e.message}")
                // 失败时仍标记为已加载，展示空榜。
                _ui.update { it.copy(boardLoaded = true) }
            }
        }
    }

    fun selectKind(kind: IssueKind) = _ui.update { it.copy(kind = kind, issueError = null) }

    /**
     * Input is cut to 500 characters and any shown error is cleared while the user types.
     */
    fun setAction(v: String) =
        _ui.update { it.copy(action = v.take(500), issueError = null) }

    fun setResult(v: String) =
        _ui.update { it.copy(result = v.take(500), issueError = null) }

    /**
     * 提交功能问题：先校验输入，再提交并刷新我的报告。
     */
    fun submitIssue(env: IssueEnv) {
        val cur = _ui.value
        val action = cur.action.trim()
        val result = cur.result.trim()
        // Validation runs on the trimmed text before the submitting check, so an invalid form
        // shows its error even while a send is in flight.
        val invalid = IssueFieldLabels.validate(cur.kind, action, result)
        if (invalid != null) {
            _ui.update { it.copy(issueError = invalid) }
            return
        }
        if (cur.submitting) return
        _ui.update { it.copy(issueError = null, submitting = true) }
        viewModelScope.launch {
            try {
                val receipt = source.submitIssue(cur.kind, action, result, env)
                // After a successful send the fields are cleared and the receipt is kept.
                // refreshNow() handles its own failures, so a failed refresh never reaches the
                // catch below.
                _ui.update { it.copy(action = "", result = "", submitting = false, done = receipt) }
                // 提交后刷新列表，新条目即时可见。
                refreshNow()
            } catch (e: Exception) {
                examLog("Report", "功能问题提交失败：${e.message}")
                _ui.update { it.copy(submitting = false, issueError = e.message ?: "提交失败，稍后再试") }
            }
        }
    }

    /**
     * Going back also drops the receipt, so it does not show again the next time the screen is
     * opened.
     */
    fun backToMine() = _ui.update { it.copy(tab = ReportTab.MINE, done = null) }
}
