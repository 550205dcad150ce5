/*
 * Maps playback time to the active subtitle line and word, and works out seek targets for previous
 * and next. Lines whose end is not after their start are dropped, and the rest are ordered by
 * start in timeline. Returned indices always refer to the original lines list. Passing the last
 * returned line index back as hint lets lookups skip the binary search.
 */
package com.pelrefen.japanese.data.listen

class SubtitleSyncEngine(val lines: List<TimedLine>) {
    /**
     * Indices of lines with positive duration, sorted by start. Equal starts keep list order
     * because sortedBy is stable.
     */
    private val timeline = lines.indices
        .filter { lines[it].end > lines[it].start }
        .sortedBy { lines[it].start }

    /**
     * Maps a line index to its position in timeline. Dropped lines have no entry.
     */
    private val positionOf = timeline.withIndex().associate { (position, lineIndex) -> lineIndex to position }

    val hasTimeline: Boolean get() = timeline.isNotEmpty()

    fun lineIndexAt(time: Double, hint: Int? = null): Int? {
        if (timeline.isEmpty()) return null
        // Shifting by LEAD_TIME highlights slightly early; time 4.95 becomes 5.01.
        val target = time + LEAD_TIME
        fastPath(target, hint)?.let { return it }
        var low = 0
        var high = timeline.lastIndex
        var match: Int? = null
        // Finds the last timeline line starting at or before target. With starts 0, 2 and 5,
        // target 5.01 gives the line at 5. Before the first start it gives null.
        while (low <= high) {
            val mid = (low + high) / 2
            if (lines[timeline[mid]].start <= target) {
                match = timeline[mid]
                low = mid + 1
            } else {
                high = mid - 1
            }
        }
        return match
    }

    private fun fastPath(target: Double, hint: Int?): Int? {
        val position = hint?.let { positionOf[it] } ?: return null
        val current = lines[timeline[position]]
        val nextStart = if (position + 1 < timeline.size) lines[timeline[position + 1]].start else Double.MAX_VALUE
        // Accepts the hinted line or the one after it when target falls before the next start. The
        // last line runs on to Double.MAX_VALUE.
        if (target >= current.start && target < nextStart) return timeline[position]
        if (position + 1 < timeline.size) {
            val following = timeline[position + 1]
            val followingNext = if (position + 2 < timeline.size) lines[timeline[position + 2]].start else Double.MAX_VALUE
            if (target >= lines[following].start && target < followingNext) return following
        }
        return null
    }

    fun tokenIndexAt(lineIndex: Int, time: Double): Int? {
        val line = lines.getOrNull(lineIndex) ?: return null
        if (!line.supportsWordHighlight) return null
        val target = time + LEAD_TIME
        // Last timed token that has started; untimed tokens are skipped.
        var candidate: TimedToken? = null
        for (token in line.tokens) {
            if (!token.hasTiming) continue
            // Tokens are taken as ordered by start, so the scan stops at the first timed token not
            // yet begun.
            if (!(token.start <= target)) break
            candidate = token
        }
        val token = candidate ?: return null
        // A word stays current until STALE_WORD_TOLERANCE seconds past its end.
        if (target > token.end + STALE_WORD_TOLERANCE) return null
        return token.index
    }

    fun startOfLine(index: Int): Double? = lines.getOrNull(index)?.start

    fun previousTarget(from: Double, currentLine: Int?): Double {
        val line = currentLine ?: return 0.0
        val start = startOfLine(line) ?: return 0.0
        // More than 1.5 s into a line, the target is restarting that line. Otherwise it is the
        // previous timeline line, or this line's start if it is first.
        if (from - start > PREVIOUS_RESTART_THRESHOLD) return start
        val position = positionOf[line] ?: return start
        return if (position > 0) lines[timeline[position - 1]].start else start
    }

    fun nextTarget(currentLine: Int?): Double? {
        val line = currentLine ?: return null
        val position = positionOf[line] ?: return null
        // Null when the line is last or not in timeline.
        return if (position + 1 < timeline.size) lines[timeline[position + 1]].start else null
    }

    companion object {
        const val LEAD_TIME = 0.06
        const val STALE_WORD_TOLERANCE = 0.6
        const val PREVIOUS_RESTART_THRESHOLD = 1.5
    }
}
