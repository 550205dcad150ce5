package com.pelrefen.japanese.ui.exam

// ─────────────────────────────────────────────
// Answer sheet (答题卡) cell state.
// ─────────────────────────────────────────────
enum class SheetCell { TODO, RIGHT, LUCKY, WRONG, ANSWERED }
