package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.domain.model.JLPTLevel

/** 分层摸底的一道题。 */
data class PlacementQuestion(
    val word: Word,
    /** 该题抽自的等级 */
    val level: JLPTLevel,
    val options: List<String>,
)
