/*
 * Caches each JLPT level's word count from the word repository, keyed by level code, and falls
 * back to the level's newWordCount while no positive count is known. warmUp fills the cache, so
 * the synchronous cached and cumulative reads see repository counts. invalidate empties the cache.
 * The Compose helper shows the cached or fallback value first, then the fetched value.
 */
package com.pelrefen.japanese.domain.model

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.pelrefen.japanese.AppContainer
import java.util.concurrent.ConcurrentHashMap

/**
 * 各 JLPT 级别的真实词条数缓存，数据来自数据库（按 `level` 统计）。
 * 所有展示「总词数」的位置都应走此处（或 [rememberLevelWordCount]）。
 */
object LevelWordCounts {

    private val cache = ConcurrentHashMap<String, Int>()

    /** 只读缓存的同步读取；未就绪返回 null（调用方应配合 LaunchedEffect 预热）。 */
    fun cached(level: JLPTLevel): Int? = cache[level.code]

    /**
     * 真实词条数：走 [WordRepository.getWordCountByLevel]。
     * 查询失败或结果不大于 0 时回落 [JLPTLevel.newWordCount]，且不写入缓存。
     */
    suspend fun actual(level: JLPTLevel): Int {
        cached(level)?.let { return it }
        val count = runCatching {
            AppContainer.instance.wordRepository.getWordCountByLevel(level.code)
        }.getOrNull()
        // A failed query (null), zero or a negative result is never cached, so a later call
        // queries again; for example, a count of 0 returns newWordCount and leaves that level
        // uncached.
        return if (count != null && count > 0) {
            cache[level.code] = count
            count
        } else {
            level.newWordCount
        }
    }

    /** 丢弃旧缓存。 */
    fun invalidate() = cache.clear()

    /** 依次预热各等级真实数量，结果写入缓存。 */
    suspend fun warmUp() {
        JLPTLevel.entries.forEach { actual(it) }
    }

    /** sortOrder 不大于该等级的各等级词条数之和（无缓存时用 newWordCount）。 */
    fun cumulative(level: JLPTLevel): Int =
        JLPTLevel.entries
            .filter { it.sortOrder <= level.sortOrder }
            .sumOf { cached(it) ?: it.newWordCount }
}

/**
 * Compose 便捷 hook：返回真实词条数，初始展示缓存值或兜底常量，随后异步替换为真实值。
 */
@Composable
fun rememberLevelWordCount(level: JLPTLevel): Int {
    // Keyed on level, so switching levels resets the state to the new level's cached or fallback
    // value before the effect replaces it.
    var count by remember(level) { mutableStateOf(LevelWordCounts.cached(level) ?: level.newWordCount) }
    LaunchedEffect(level) { count = LevelWordCounts.actual(level) }
    return count
}
