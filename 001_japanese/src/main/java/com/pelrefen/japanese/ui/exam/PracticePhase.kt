package com.pelrefen.japanese.ui.exam

/** 先选答案 → 再选信心 → 最后出结果。 */
enum class PracticePhase { CHOOSING, CONFIDENCE, RESULT }
