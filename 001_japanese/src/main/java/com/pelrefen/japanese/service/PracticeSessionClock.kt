/*
 * Times one practice session on a screen that has no view model of its own and hands the time
 * to the SessionRecorder. Time runs in segments between start/begin and stopAndRecord, measured as
 * active time by StudyActivityClock. flush credits only the seconds not yet credited (StudyClock's
 * high-water mark); finish writes the session row once, passing the credited seconds so the day's
 * total is not counted twice.
 */
package com.pelrefen.japanese.service

class PracticeSessionClock(
    private val recorder: SessionRecorder,
    private val activity: StudyActivityClock = StudyActivityClock.shared,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val studyClock = StudyClock()
    private var segmentStart: Long? = null
    private var accumulatedSeconds = 0
    private var mode: String? = null
    private var level: String? = null
    private var finished = false

    /** 开始（或恢复）计时段；已在计时中则不变。 */
    @Synchronized
    fun start() {
        if (finished) return
        if (segmentStart == null) segmentStart = now()
    }

    /** 标记会话的模式与等级，并开始计时。 */
    fun begin(mode: String, level: String?) {
        synchronized(this) {
            this.mode = mode
            this.level = level
        }
        start()
    }

    /** 本次会话累计的前台秒数。 */
    @Synchronized
    fun durationSeconds(): Int =
        accumulatedSeconds + (segmentStart?.let { activity.activeSeconds(it, now()) } ?: 0)

    /** 把尚未记入的秒数记入今日学习时长。 */
    suspend fun flush() {
        val seconds = synchronized(this) {
            if (finished) return
            studyClock.flush(durationSeconds()) { }
        }
        recorder.recordStudySeconds(seconds)
    }

    /** 停止当前计时段并记入时长（离开界面、进入后台时）。 */
    suspend fun stopAndRecord() {
        synchronized(this) {
            accumulatedSeconds = durationSeconds()
            segmentStart = null
        }
        flush()
    }

    /** 结束会话：写入会话记录（只写一次），未记入的秒数一并计入。 */
    suspend fun finish(correct: Int, incorrect: Int) {
        val snapshot = synchronized(this) {
            val m = mode
            if (finished || m == null) return
            finished = true
            accumulatedSeconds = durationSeconds()
            segmentStart = null
            Triple(m, accumulatedSeconds, studyClock.creditedSeconds)
        }
        val (m, duration, credited) = snapshot
        recorder.endSession(
            modeName = m,
            wordsStudied = correct + incorrect,
            correct = correct,
            incorrect = incorrect,
            durationSeconds = duration,
            creditedSeconds = credited,
            jlptLevel = level,
        )
    }
}
