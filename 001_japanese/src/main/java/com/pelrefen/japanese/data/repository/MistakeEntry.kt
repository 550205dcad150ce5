package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.data.db.entity.Word

/** 错题页单条记录：复用原 [Word]，但补充累计错误次数和当前是否已恢复。 */
data class MistakeEntry(
    val word: Word,
    val incorrectCount: Int,
    val isRecovered: Boolean,
    val lastReviewedAt: Long? = null
)
