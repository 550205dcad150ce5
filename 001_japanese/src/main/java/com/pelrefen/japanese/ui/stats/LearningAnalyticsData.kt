package com.pelrefen.japanese.ui.stats

import kotlin.Pair
import kotlin.Triple

/**
 * 学習分析の集計結果。「苦手項目」「間隔分布」「EF分布」「苦手品詞」「JLPT進捗」をまとめて保持する。
 */
internal data class LearningAnalyticsData(
    val trapItems: List<Pair<String, Int>>,
    val intervalBuckets: List<Pair<String, Int>>,
    val easeBuckets: List<Pair<String, Int>>,
    val weakPos: List<Pair<String, Int>>,
    val jlptProgress: List<Triple<String, Int, Int>>
)
