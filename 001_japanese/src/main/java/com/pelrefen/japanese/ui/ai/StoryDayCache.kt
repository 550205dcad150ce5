package com.pelrefen.japanese.ui.ai

import com.pelrefen.japanese.data.exam.StoryResult
import com.pelrefen.japanese.data.exam.StoryWord

/** 每日故事缓存：按日期键保存词表与生成结果 */
internal data class StoryDayCache(
    val dateKey: String,
    val words: List<StoryWord>,
    val result: StoryResult,
)
