/*
 * Loads all relation pairs from the word database once and groups them with RelationTable.build.
 * The result is published as RelationTableUiState through a StateFlow. Tab, level and query
 * changes only copy the state, so filtering stays in memory, and load() can be called again to
 * rebuild.
 */
package com.pelrefen.japanese.ui.study

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.service.RelationKind
import com.pelrefen.japanese.service.RelationTable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 汉字关系对照表页的 ViewModel。
 *
 * 建表的数据来自词库的全量关系对（wordDao().relationPairs()），
 * 再用 [RelationTable.build] 按关系种类归并。
 * 一次全量建好放内存，切页签 / 切 JLPT 档位 / 搜索全在 [RelationTableUiState.visible] 里本地过滤，不回查库。
 * 档位默认跟随设置里的 JLPT 目标（[defaultLevel]）。
 */
class RelationTableViewModel : ViewModel() {

    private val app: AppContainer = AppContainer.instance

    /**
     * Declared after app because defaultLevel() reads preferences through it during construction.
     */
    private val _state = MutableStateFlow(RelationTableUiState(level = defaultLevel()))
    val state: StateFlow<RelationTableUiState> = _state.asStateFlow()

    init {
        // Runs after _state exists, so the first load updates the initial state.
        load()
    }

    /** 默认档位：跟随 settings 里的 jlpt_target（需在 [RelationTable.LEVELS] 中），无/非法值回退「全部」(null)。 */
    private fun defaultLevel(): String? {
        val raw = app.prefs("settings").getString("jlpt_target", "N5")
        // A stored target found in LEVELS is kept; a null or unlisted value gives null, which
        // means all levels.
        return raw?.takeIf { it in RelationTable.LEVELS }
    }

    /** （重新）从词库建表：拉全量关系对并归并。 */
    fun load() {
        // Tables from an earlier load stay in place until a successful rebuild replaces them.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // The database read and grouping run on the IO dispatcher. Any exception
                    // becomes an error string, which falls back to the exception's class name when
                    // the exception has no message.
                    RelationTable.build(app.database.wordDao().relationPairs())
                }
            }.onSuccess { tables ->
                _state.update { it.copy(isLoading = false, tables = tables) }
            }.onFailure { e ->
                _state.update { it.copy(isLoading = false, error = "词库读取失败：" + (e.message ?: e::class.simpleName)) }
            }
        }
    }

    /** 切页签。 */
    fun selectKind(kind: RelationKind) = _state.update { it.copy(kind = kind) }

    /** 切 JLPT 档位（null = 全部）。 */
    fun selectLevel(level: String?) = _state.update { it.copy(level = level) }

    /** 更新汉字搜索串。 */
    fun setQuery(query: String) = _state.update { it.copy(query = query) }
}
