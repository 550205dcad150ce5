package com.pelrefen.japanese.data.db.dao

/** Total and not-yet-learned lesson counts. */
data class GrammarLessonCounts(val total: Int, val unlearned: Int)
