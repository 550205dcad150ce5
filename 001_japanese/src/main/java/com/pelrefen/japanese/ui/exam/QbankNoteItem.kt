package com.pelrefen.japanese.ui.exam

import com.pelrefen.japanese.data.exam.QbankQuestion

/** 题目与对应笔记。 */
data class QbankNoteItem(
    val question: QbankQuestion,
    val note: String,
)
