/*
 * Immutable snapshot of the relation-table screen: rows for every kind are kept together, and
 * visible() applies the current level and query on demand, so switching tabs or searching only
 * copies this state.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.service.RelationKind
import com.pelrefen.japanese.service.RelationRow
import com.pelrefen.japanese.service.RelationTable

/**
 * 汉字关系对照表页的 UI 状态：
 *  - [tables]：kind → 该关系的全部汉字对，一次建好，切页签/切档/搜索只在本地过滤，不回查库；
 *  - [kind]：当前页签；
 *  - [level]：JLPT 档位（null = 全部）；
 *  - [query]：汉字搜索串，由 [visible] 过滤。
 *
 * 由 [visible] 直接得到当前页签要渲染的行。
 */
data class RelationTableUiState(
    val isLoading: Boolean = true,
    val error: String? = null,
    val tables: Map<RelationKind, List<RelationRow>> = emptyMap(),
    val kind: RelationKind = RelationKind.PAIR,
    val level: String? = null,
    val query: String = "",
) {
    /** 当前 [k]（默认 [kind]）页签的可见行：按档位和搜索串过滤。 */
    fun visible(k: RelationKind = kind): List<RelationRow> {
        // A kind missing from tables gives an empty list, not null, so filtering still runs.
        val all = tables[k].orEmpty()
        return RelationTable.filter(all, level = level, query = query)
    }
}
