package com.pelrefen.japanese.ui.roster

import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.service.MasteryBadge

/** One roster row: the word plus its mastery badge. */
data class WordRosterRow(
    val word: Word,
    val badge: MasteryBadge,
)
