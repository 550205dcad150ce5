/*
 * Drives the review screen for one submitted paper. load() first asks the linker to get ready,
 * then fetches the review from the source and publishes it into one UI state flow, turning each
 * failure into a load state. The filter and the set of expanded question ids live in the same
 * state, and only copy-on-update calls change them.
 */
package com.pelrefen.japanese.ui.exam

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.data.exam.DefaultExamLinker
import com.pelrefen.japanese.data.exam.ExamLinker
import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.QbankRepository
import com.pelrefen.japanese.data.exam.QbankSource
import com.pelrefen.japanese.data.exam.toExamState
import com.pelrefen.japanese.data.listen.ShadowApiException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Review of a submitted QBank paper, loaded by [sessionId]: every question with
 * its answer, filterable and individually expandable.
 */
class QbankPaperReviewViewModel(
    val sessionId: Int,
    private val source: QbankSource = QbankRepository,
    private val linker: ExamLinker = DefaultExamLinker,
) : ViewModel() {
    /**
     * Every method changes this through update, which applies each change atomically, so a toggle
     * and a load finishing at the same moment cannot overwrite each other.
     */
    private val _ui = MutableStateFlow(QbankPaperReviewUi())
    val ui: StateFlow<QbankPaperReviewUi> = _ui.asStateFlow()

    fun load() {
        // Loading is set before the coroutine starts, so the screen shows progress while the
        // linker check is still running.
        _ui.update { it.copy(state = ExamLoadState.Loading) }
        viewModelScope.launch {
            // A non-null state from the linker means it could not proceed;
            // show that state and stop.
            linker.ensure()?.let { failure ->
                _ui.update { it.copy(state = failure) }
                return@launch
            }
            val review = try { source.paperReview(sessionId) }
                catch (_: ShadowApiException.MemberRequired) {
                    _ui.update { it.copy(state = ExamLoadState.Failed(
                        "交卷之后才能看答案。如果是从旧页面进来的，回去重新交一次")) }
                    return@launch
                } catch (e: Exception) {
                    _ui.update { it.copy(state = e.toExamState()) }
                    return@launch
                }
            try {
                // For example, three questions whose states are right, wrong and blank start with
                // the two non-right ids expanded. An empty question list gives Empty instead of
                // Ready, but the review is still stored.
                _ui.update { cur ->
                    cur.copy(
                        state = if (review.questionList.isEmpty())
                            ExamLoadState.Empty("这份卷子是空的") else ExamLoadState.Ready,
                        review = review,
                        // Questions not answered right start expanded.
                        expanded = review.questionList
                            .filter { it.state != "right" }
                            .map { it.id }.toSet()
                    )
                }
            } catch (_: ShadowApiException.MemberRequired) {
                _ui.update { it.copy(state = ExamLoadState.Failed(
                    "交卷之后才能看答案。如果是从旧页面进来的，回去重新交一次")) }
            } catch (e: Exception) {
                _ui.update { it.copy(state = e.toExamState()) }
            }
        }
    }

    /**
     * Changing the filter leaves the expanded set alone, so questions that are hidden keep their
     * expanded flag.
     */
    fun setFilter(f: PaperReviewFilter) = _ui.update { it.copy(filter = f) }
    /**
     * Toggling the same id twice gives back the original set.
     */
    fun toggle(id: Int) = _ui.update { cur ->
        cur.copy(expanded = if (id in cur.expanded) cur.expanded - id else cur.expanded + id)
    }

    /** Expands every shown question if any is collapsed, otherwise collapses them all. */
    fun toggleAll() = _ui.update { cur ->
        val all = cur.shown.map { it.id }
        // Only the ids of shown questions are added or removed. For example, with expanded {2,5}
        // and shown ids 1 and 2, expanding gives {1,2,5} and collapsing gives {5}.
        cur.copy(expanded = if (cur.anyCollapsed) cur.expanded + all else cur.expanded - all.toSet())
    }
}
