/*
 * Credits practice time to the day's study total on screens that pause and resume (a card shown,
 * the app left). Time runs only between resume and pause, measured as active time; flush hands
 * the not-yet-credited seconds to [record], using StudyClock's high-water mark so no second is
 * credited twice.
 */
package com.pelrefen.japanese.service

class PracticeTimeRecorder(
    private val activity: StudyActivityClock = StudyActivityClock.shared,
    private val now: () -> Long = System::currentTimeMillis,
    private val record: suspend (seconds: Int) -> Unit,
) {
    private val studyClock = StudyClock()
    private var segmentStart: Long? = null
    private var accumulatedSeconds = 0

    /** 开始（或继续）计时；已在计时中则不变。 */
    fun resume() {
        synchronized(this) { if (segmentStart == null) segmentStart = now() }
    }

    /** 停止计时并记入已累计的时长。 */
    suspend fun pause() {
        synchronized(this) {
            accumulatedSeconds = elapsed()
            segmentStart = null
        }
        flush()
    }

    /** 把尚未记入的秒数交给 [record]。 */
    suspend fun flush() {
        val seconds = synchronized(this) { studyClock.flush(elapsed()) { } }
        if (seconds > 0) record(seconds)
    }

    private fun elapsed(): Int =
        accumulatedSeconds + (segmentStart?.let { activity.activeSeconds(it, now()) } ?: 0)
}
