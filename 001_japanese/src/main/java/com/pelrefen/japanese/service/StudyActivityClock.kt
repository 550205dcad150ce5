/*
 * Measures study time as active time: wall-clock spans minus the periods the app spent in the
 * background. The container reports those periods through markInactive and markActive; every
 * screen reads the same shared clock. responseMilliseconds times one answer and gives null when the
 * timing cannot be trusted (no start, the app left the foreground meanwhile, or a wait too long
 * to be an answer).
 */
package com.pelrefen.japanese.service

class StudyActivityClock(
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** 已结束的后台时段 [start, end)，只保留最近 [MAX_SPANS] 段。 */
    private val inactiveSpans = ArrayDeque<LongRange>()
    private var inactiveSince: Long? = null

    /** 应用进入后台。 */
    @Synchronized
    fun markInactive() {
        if (inactiveSince == null) inactiveSince = now()
    }

    /** 应用回到前台。 */
    @Synchronized
    fun markActive() {
        val since = inactiveSince ?: return
        inactiveSince = null
        val end = now()
        if (end > since) {
            inactiveSpans.addLast(since until end)
            while (inactiveSpans.size > MAX_SPANS) inactiveSpans.removeFirst()
        }
    }

    /** [startMs, endMs) 内的前台秒数；startMs 未设置（≤0）或区间为空时为 0。 */
    fun activeSeconds(startMs: Long, endMs: Long = now()): Int {
        if (startMs <= 0L || endMs <= startMs) return 0
        val active = (endMs - startMs) - inactiveOverlap(startMs, endMs)
        return (active.coerceAtLeast(0L) / 1000L).toInt()
    }

    /** 从出题到作答的毫秒数；无法可靠计时时为 null。 */
    fun responseMilliseconds(startMs: Long, endMs: Long = now()): Int? {
        if (startMs <= 0L || endMs < startMs) return null
        if (inactiveOverlap(startMs, endMs) > 0L) return null
        val elapsed = endMs - startMs
        if (elapsed > MAX_RESPONSE_MS) return null
        return elapsed.toInt()
    }

    @Synchronized
    private fun inactiveOverlap(startMs: Long, endMs: Long): Long {
        var total = 0L
        val open = inactiveSince?.let { it until Long.MAX_VALUE }
        for (span in inactiveSpans + listOfNotNull(open)) {
            val from = maxOf(span.first, startMs)
            val to = minOf(span.last + 1, endMs)
            if (to > from) total += to - from
        }
        return total
    }

    companion object {
        /** 所有界面共用的时钟。 */
        val shared = StudyActivityClock()

        private const val MAX_SPANS = 64
        /** 超过 10 分钟的停留不算作答耗时。 */
        private const val MAX_RESPONSE_MS = 10L * 60L * 1000L
    }
}
