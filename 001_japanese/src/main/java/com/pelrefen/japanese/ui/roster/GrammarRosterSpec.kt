package com.pelrefen.japanese.ui.roster

/** 语法点名单的规格(标题/说明 + 语法点 id 列表) */
data class GrammarRosterSpec(
    val id: String,
    val title: String,
    val note: String? = null,
    val ids: List<Long>,
)
