package com.pelrefen.japanese.domain.algorithm

/**
 * 词序重排（句子拼图）游戏的生成产物：打乱后的词元与正确顺序。
 */
data class SentencePuzzle(
    val shuffledTokens: List<String>,
    val correctOrder: List<String>
)
