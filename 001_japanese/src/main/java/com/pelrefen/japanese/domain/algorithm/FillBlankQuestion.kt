package com.pelrefen.japanese.domain.algorithm

/** 句子填空题：displaySentence = 挖空后的句子，answer = 正确答案。 */
data class FillBlankQuestion(val displaySentence: String, val answer: String)
