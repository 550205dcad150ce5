/*
 * Tracks how many elapsed study seconds have already been recorded, using a high-water mark. Call
 * reset at session start, then flush with the running elapsed total to hand only the new seconds,
 * capped, to the recorder.
 */
package com.pelrefen.japanese.service

import kotlin.math.max
import kotlin.math.min

/**
 * 学习计时的记账逻辑：已记入秒数的水印，以及单次刷新的上限。
 */
class StudyClock {
    private var _creditedSeconds = 0
    val creditedSeconds: Int get() = _creditedSeconds

    /**
     * 尚未记录的增量 `(elapsed − credited)`，限制在 0 到 [cap] 之间。
     */
    fun pending(elapsed: Int, cap: Int = SINGLE_FLUSH_CAP): Int =
        max(0, min(elapsed - _creditedSeconds, cap))

    /**
     * 读取增量、推进水印，然后将增量交给 [record]
     * （若增量未正，[record] 不被调用）。
     * 水印在调用 [record] 之前推进。
     * 返回实际记录的秒数。
     */
    inline fun flush(
        elapsed: Int,
        cap: Int = SINGLE_FLUSH_CAP,
        record: (Int) -> Unit,
    ): Int {
        val delta = pending(elapsed, cap)
        // The mark moves to the full elapsed value even when the delta was capped. In the example
        // above it becomes 2500, so the 600 seconds over the cap are dropped rather than carried
        // to the next flush.
        markCredited(elapsed)
        if (delta <= 0) return 0
        record(delta)
        return delta
    }

    /**
     * 将水印推进到 [elapsed]（水印只增不减）。
     */
    fun markCredited(elapsed: Int) {
        // Taking max means a smaller elapsed value never moves the mark back.
        _creditedSeconds = max(_creditedSeconds, elapsed)
    }

    /**
     * 会话开始时清零水印。
     */
    fun reset() {
        _creditedSeconds = 0
    }

    /**
     * 单次刷新的上限（秒，即半小时）。
     */
    companion object {
        const val SINGLE_FLUSH_CAP = 1800
    }
}
