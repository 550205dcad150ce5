/*
 * Holds the default and bounds for the review batch size stored under KEY.
 */
package com.pelrefen.japanese.domain.model

/**
 * 每轮复习的词数设置。
 */
object ReviewBatch {
    const val KEY = "review_batch_size"
    const val DEFAULT_SIZE = 30
    const val MIN = 10
    const val MAX = 200
    const val STEP = 10

    /**
     * For example, 5 becomes 10 and 250 becomes 200. STEP is not applied here, so 35 stays 35.
     */
    fun clamp(value: Int): Int = value.coerceIn(MIN, MAX)

    /**
     * 到期总数多于本轮入队数时为 true，即需要另外显示到期总数。
     */
    fun showsDueTotal(dueTotal: Int, queued: Int): Boolean = dueTotal > queued
}
