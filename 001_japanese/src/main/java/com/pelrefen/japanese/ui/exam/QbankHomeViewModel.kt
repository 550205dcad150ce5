/*
 * Drives the question-bank home screen. load() first asks the linker whether linking is ready.
 * Only when the linker returns null does it fetch all banks from the source and publish them as
 * Ready. Every outcome goes into the single QbankHomeUi flow that the screen observes. A link
 * state or a failure replaces only the state field, so previously loaded home data is kept.
 */
package com.pelrefen.japanese.ui.exam

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.data.exam.DefaultExamLinker
import com.pelrefen.japanese.data.exam.ExamLinker
import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.examLog
import com.pelrefen.japanese.data.exam.toExamState
import com.pelrefen.japanese.data.exam.QbankRepository
import com.pelrefen.japanese.data.exam.QbankSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 题库首页：先确认关联状态，再加载全部题库。
 */
class QbankHomeViewModel(
    private val source: QbankSource = QbankRepository,
    private val linker: ExamLinker = DefaultExamLinker,
) : ViewModel() {

    private val _ui = MutableStateFlow(QbankHomeUi())
    val ui: StateFlow<QbankHomeUi> = _ui.asStateFlow()

    /** 尚无数据时显示加载态；已有数据时静默重拉。 */
    fun load() {
        if (_ui.value.home == null) {
            _ui.update { it.copy(state = ExamLoadState.Loading) }
        }
        viewModelScope.launch {
            // 关联未就绪时显示其状态并停止加载。
            linker.ensure()?.let { linkState ->
                _ui.update { it.copy(state = linkState) }
                // Returning here leaves home untouched and fetches nothing; only a later load()
                // call tries again.
                return@launch
            }
            try {
                val bundle = source.banks()
                _ui.update { it.copy(state = ExamLoadState.Ready, home = bundle) }
            } catch (e: Exception) {
                examLog("Qbank", "题库首页加载失败：${e.message}")
                // Only state is replaced, so a failed silent reload still keeps the earlier home
                // bundle next to the error state.
                _ui.update { it.copy(state = e.toExamState()) }
            }
        }
    }
}
