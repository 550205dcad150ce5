/*
 * Loads one grammar point by id into observable state for a detail screen. load() may flag
 * Loading, then starts a coroutine running loadNow(). loadNow() fetches the point, adds extras
 * only a LocalGrammarSource offers, and publishes everything as Ready; any exception becomes an
 * error state instead.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.GrammarSource
import com.pelrefen.japanese.data.exam.GrammarSourceProvider
import com.pelrefen.japanese.data.exam.LocalGrammarSource
import com.pelrefen.japanese.data.exam.toExamState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * When source is null, GrammarSourceProvider.default() is asked again on every load.
 */
class GrammarDetailViewModel(
    val id: Int,
    private val source: GrammarSource? = null,
) : ViewModel() {

    /**
     * Only this class writes the state; observers get the read-only ui view.
     */
    private val _ui = MutableStateFlow(GrammarDetailUi())
    val ui: StateFlow<GrammarDetailUi> = _ui.asStateFlow()

    fun load(): Unit {
        // Loading is shown only before any point exists, so a reload keeps the earlier content
        // visible until the new result replaces it.
        if (_ui.value.point == null) _ui.update { it.copy(state = ExamLoadState.Loading) }
        viewModelScope.launch { loadNow() }
    }

    internal suspend fun loadNow() {
        try {
            val src = source ?: GrammarSourceProvider.default()
            val pt = src.detail(id)
            val local = src as? LocalGrammarSource
            _ui.update {
                /* Lesson, learned flag, cluster link and example audio are only
                 * available from a local source; otherwise they stay null/false/empty. */
                val lesson = local?.lessons(listOf(id.toLong()))?.get(id)
                val learned = local?.isLearned(id) ?: false
                val cluster = local?.clusterWithMates(id)
                /* Example sentence → audio URL; examples without audio are skipped. */
                val audio: Map<String, String> = local?.let { local ->
                    pt.examples.orEmpty().mapNotNull { ex ->
                        local.audioUrl(ex.ja)?.let { ex.ja to it }
                    }.toMap()
                } ?: emptyMap()
                it.copy(
                    state = ExamLoadState.Ready,
                    point = pt,
                    lesson = lesson,
                    isLearned = learned,
                    cluster = cluster,
                    audioUrls = audio,
                )
            }
        } catch (e: Exception) {
            // Only state changes on failure, so a point and extras loaded earlier stay in place.
            _ui.update { it.copy(state = e.toExamState()) }
        }
    }
}
