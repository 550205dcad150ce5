/*
 * Splits a PcmSource stream into chunks of at most maxSamples. Leftover samples are carried
 * between calls, and a running count of consumed samples gives each chunk an absolute start time.
 */
package com.pelrefen.japanese.service.transcribe

import kotlin.math.max
import kotlin.math.min

/**
 * 把 [PcmSource] 的读取切成识别块（默认最长 30 秒）；内部 carry 大致稳定在"最多一个
 * max 块 + 一个源读取块"。剪点落在上限前的搜索窗（默认 8 秒）内最安静处，窗不够时硬切在上限。
 */
class PcmChunkReader(
    private val source: PcmSource,
    maxChunkSeconds: Double = 30.0,
    cutSearchSeconds: Double = 8.0,
) {
    private val maxSamples = (maxChunkSeconds * 16000).toInt()
    private val searchSamples = (cutSearchSeconds * 16000).toInt()
    private var carry = ShortArray(0)
    private var consumed = 0L
    private var reachedEnd = false

    /** 下一识别块；源耗尽且无剩余时返回 null。 */
    fun next(): PcmChunk? {
        // Reads until a full chunk is buffered or the source ends; a single oversized read can
        // leave carry well above maxSamples.
        while (carry.size < maxSamples && !reachedEnd) {
            val block = source.read()
            if (block == null) reachedEnd = true else carry += block
        }
        if (carry.isEmpty()) return null
        // Only a final remainder within the limit is emitted whole. For example, with a 30 s
        // maximum, 45 s left at the end is still cut at a quiet point.
        val cut = if (reachedEnd && carry.size <= maxSamples) {
            carry.size
        } else {
            // 只在 [maxSamples-searchSamples, maxSamples) 找静音，严格保证块长 ≤ 上限。
            val from = max(0, maxSamples - searchSamples)
            QuietCut.index(carry, from, min(carry.size, maxSamples))
        }
        val chunk = PcmChunk(carry.copyOfRange(0, cut), consumed.toDouble() / 16000)
        carry = carry.copyOfRange(cut, carry.size)
        consumed += cut
        return chunk
    }
}
