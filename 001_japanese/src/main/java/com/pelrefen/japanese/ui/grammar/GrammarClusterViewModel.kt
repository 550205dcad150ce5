/*
 * Shows one grammar cluster by id: reload starts reloadNow in viewModelScope, which picks a source
 * and replaces the whole state that ui exposes read-only.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.data.exam.GrammarSourceProvider
import com.pelrefen.japanese.data.exam.LocalGrammarSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * # 单个语法知识簇（Cluster）展示
 */
class GrammarClusterViewModel(
    val clusterId: Long,
    private val source: LocalGrammarSource? = null,
) : ViewModel() {

    private val _ui = MutableStateFlow(GrammarClusterUi())
    val ui: StateFlow<GrammarClusterUi> = _ui.asStateFlow()

    fun reload() {
        viewModelScope.launch { reloadNow() }
    }

    /** 挂起版重载，返回时状态已更新。 */
    internal suspend fun reloadNow() {
        // An injected source wins; otherwise the default is used only if it is a
        // LocalGrammarSource, else src is null.
        val src = source ?: GrammarSourceProvider.default() as? LocalGrammarSource
        // The first argument is always true, so a null src still gives a state with null detail.
        _ui.update { GrammarClusterUi(true, src?.clusterDetail(clusterId)) }
    }
}
