/*
 * Drives a writing-practice screen where a draft saved through the draft store is submitted to the
 * writing source, and the returned submission is shown as the result. All screen state lives in
 * one immutable WritingUi behind a state flow and changes only through copy inside update. load
 * must run first: it checks the exam link, then fetches status and one page of history in
 * parallel, and a successful submit calls it again. Study time is counted from the first load and
 * credited in batches by flushStudyTime.
 */
package com.pelrefen.japanese.ui.ai

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.exam.DefaultExamLinker
import com.pelrefen.japanese.data.exam.ExamLinker
import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.WritingExport
import com.pelrefen.japanese.data.exam.WritingRepository
import com.pelrefen.japanese.data.exam.WritingSource
import com.pelrefen.japanese.data.exam.WritingSubmission
import com.pelrefen.japanese.data.listen.ShadowApiException
import com.pelrefen.japanese.service.StudyActivityClock
import com.pelrefen.japanese.service.StudyClock
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The writing phase — input → evaluating → result — over the shared
 *  linked-exam shell. */
class WritingViewModel(
    val source: WritingSource = WritingRepository,
    private val linker: ExamLinker = DefaultExamLinker,
    private val draftStore: DraftStore = SharedPrefsDraftStore("writing_draft"),
) : ViewModel() {

    /**
     * Starts from the saved draft, so typed text survives the view model being recreated until
     * submit or writeAnother clears it.
     */
    private val _ui = MutableStateFlow(
        WritingUi(title = draftStore.read("title"), text = draftStore.read("text"))
    )
    val ui: StateFlow<WritingUi> = _ui.asStateFlow()

    /** Batched study-time clock. */
    private val studyClock = StudyClock()
    /**
     * Zero means load has not run yet, and flushStudyTime does nothing until then.
     */
    private var studyStartedAt = 0L

    /** Credit the active study time since the screen was loaded that has not
     *  been credited yet. */
    fun flushStudyTime() {
        if (studyStartedAt <= 0L) return
        val active = StudyActivityClock.shared.activeSeconds(studyStartedAt)
        val seconds = studyClock.pending(active)
        // The credited mark is moved before the record is launched, so a second call made before
        // the first finishes works from the new mark.
        studyClock.markCredited(active)
        if (seconds <= 0) return
        viewModelScope.launch {
            AppContainer.instance.sessionRecorder
                .recordStudySeconds(seconds)
        }
    }

    fun load() {
        // Only the first load sets the start, so the reload after a submit keeps counting from the
        // original time.
        if (studyStartedAt <= 0L) studyStartedAt = System.currentTimeMillis()
        viewModelScope.launch {
            // A non-null state from ensure means the linked exam shell is not ready, so that state
            // is shown and nothing is fetched.
            linker.ensure()?.let {
                _ui.update { s -> s.copy(gate = it) }
                return@launch
            }
            _ui.update { it.copy(gate = ExamLoadState.Ready) }
            // Status and history run concurrently, and a failure in either becomes null and leaves
            // that part of the state unchanged.
            val statusAsync = async { runCatching { source.status() }.getOrNull() }
            val historyAsync = async { runCatching { source.history(1) }.getOrNull() }
            statusAsync.await()?.let { st ->
                _ui.update {
                    // Quota here can only unblock. With 3 remaining, quotaBlocked becomes false,
                    // while 0 remaining or a missing quota keeps the previous value, so a cap hit
                    // during submit stays in place.
                    it.copy(
                        status = st,
                        quotaBlocked = if (st.quota != null && st.quota?.remaining != 0) false else it.quotaBlocked
                    )
                }
            }
            historyAsync.await()?.let { r -> _ui.update { it.copy(history = r.items ?: emptyList()) } }
        }
    }

    fun setTitle(v: String) { _ui.update { it.copy(title = v) }; draftStore.write("title", v) }
    fun setText(v: String) { _ui.update { it.copy(text = v) }; draftStore.write("text", v) }

    fun submit() {
        // The snapshot is taken once, so the title sent later comes from it and not from edits
        // made while the request runs.
        val u = _ui.value
        if (u.submitting) return
        val text = u.text.trim()
        if (text.isEmpty()) {
            _ui.update { it.copy(toast = "先写点什么") }
            return
        }
        // The limit applies to the trimmed text: with a maximum of 800, 801 characters after
        // trimming are refused with a toast.
        if (text.length > u.status.maxCharCount) {
            _ui.update { it.copy(toast = "不能超过 ${u.status.maxCharCount} 字") }
            return
        }
        // This is set before launching, so the submitting check above rejects a second tap while
        // the request is pending.
        _ui.update { it.copy(submitting = true) }
        viewModelScope.launch {
            try {
                val r = source.submit(text, u.title.trim())
                draftStore.clear()
                _ui.update { it.copy(submitting = false, result = r) }
                flushStudyTime()
                load() // fresh quota + history
            } catch (e: ShadowApiException.QuotaExhausted) {
                // Only the daily writing cap blocks input, and other quota reasons appear as an
                // ordinary submit error.
                if (e.reason == "writing_daily_cap") {
                    _ui.update {
                        it.copy(
                            submitting = false,
                            quotaBlocked = true,
                            quotaHint = e.message.orEmpty().ifEmpty { "今天的批改次数用完了" }
                        )
                    }
                } else {
                    _ui.update { it.copy(submitting = false, errorMessage = e.message) }
                }
            } catch (e: Exception) {
                _ui.update { it.copy(submitting = false, errorMessage = e.message ?: "网络错误") }
            }
        }
    }

    fun writeAnother() {
        // Clears the stored draft as well as the visible fields, so a recreated view model also
        // starts blank.
        draftStore.clear()
        _ui.update { it.copy(result = null, title = "", text = "") }
    }

    fun open(item: WritingSubmission) {
        // A submission that already carries feedback is shown as it is; otherwise the full record
        // is fetched by id.
        if (item.feedback != null) {
            _ui.update { it.copy(result = item) }
            return
        }
        viewModelScope.launch {
            try {
                _ui.update { it.copy(result = source.detail(item.id)) }
            } catch (e: Exception) {
                _ui.update { it.copy(toast = e.message ?: "加载失败") }
            }
        }
    }

    fun delete(item: WritingSubmission) {
        viewModelScope.launch {
            try {
                source.delete(item.id)
                // The item leaves the history, and the open result is closed only when it is the
                // deleted one.
                _ui.update {
                    it.copy(
                        history = it.history.filter { h -> h.id != item.id },
                        result = if (it.result?.id == item.id) null else it.result,
                    )
                }
            } catch (_: Exception) {
                _ui.update { it.copy(toast = "删除失败") }
            }
        }
    }

    fun export(item: WritingSubmission) {
        // The flag is cleared on both success and failure, so the export control does not stay
        // busy.
        _ui.update { it.copy(exporting = true) }
        viewModelScope.launch {
            try {
                val r: WritingExport = source.export(item.id)
                _ui.update { it.copy(exporting = false, exportedUrl = r.url) }
            } catch (e: Exception) {
                _ui.update { it.copy(exporting = false, toast = e.message ?: "导出失败") }
            }
        }
    }

    /**
     * These reset one-shot fields after the screen has acted on them, so the same value is not
     * handled twice.
     */
    fun consumeExported() { _ui.update { it.copy(exportedUrl = null) } }
    fun consumeToast() { _ui.update { it.copy(toast = null) } }
    fun consumeError() { _ui.update { it.copy(errorMessage = null) } }
}
