package com.pelrefen.japanese.domain.model

/** 某一 JLPT 等级的到期单词数量。 */
data class LevelDueCount(
    val level: JLPTLevel,
    val count: Int,
)
