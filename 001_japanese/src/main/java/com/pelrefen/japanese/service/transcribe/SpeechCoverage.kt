/*
 * Finds stretches of audio that look like speech by frame energy but contain no recognized word
 * start. speechRuns computes each frame's RMS, sets a threshold from the clip's own level
 * distribution and groups loud frames into runs. addRun drops short runs and turns frame bounds
 * into seconds. uncoveredSpeech then keeps only the runs that no word start falls near.
 */
package com.pelrefen.japanese.service.transcribe

import kotlin.math.sqrt
import kotlin.ranges.ClosedFloatingPointRange

/**
 * 检出音频中的 "说话但转录里没有" 的可疑区间.
 * 用 RMS 能量峰做独立信号 — "估计有声说话"但 transcript 完全没覆盖.
 */
object SpeechCoverage {
    private const val FRAME = 320                       // 320 samples = 20ms
    private const val MIN_RUN_FRAMES = 50               // 不到 1s 不报
    // 相邻 loud frames ≤ 300ms 间隔合并 (跳顿不要拆成两段)
    private const val MERGE_GAP_FRAMES = 15
    private const val ABSOLUTE_FLOOR = 330.0            // ~-40dBFS 以下当静默
    private const val SLACK_SECONDS = 0.4               // 词边界漂移容差

    /** 输入 16k mono PCM 样本 + ASR 返回的全部词起时间(秒). 返回 ASR 完全没覆盖的可疑带. */
    fun uncoveredSpeech(samples: ShortArray, wordStarts: List<Double>): List<ClosedFloatingPointRange<Double>> {
        val runs = speechRuns(samples)
        val starts = wordStarts.sorted()
        return runs.filter { run ->
            val lo = run.start - SLACK_SECONDS
            // A run is reported only if every word start lies outside the run widened by 0.4 s on
            // each side, so a word at 4.7 s covers a run from 5.0 to 7.0 s.
            val hi = run.endInclusive + SLACK_SECONDS
            starts.none { it in lo..hi }
        }
    }

    /** RMS 扫描, 输出语音候选区间(秒). 自适应阈值 = max(ABSOLUTE_FLOOR, min(20th×3, median×0.5)). */
    internal fun speechRuns(samples: ShortArray): List<ClosedFloatingPointRange<Double>> {
        val frameCount = samples.size / FRAME
        if (frameCount == 0) return emptyList()

        val rms = DoubleArray(frameCount)
        for (f in 0 until frameCount) {
            var sumSq = 0.0
            val base = f * FRAME
            for (k in base until base + FRAME) {
                val v = samples[k].toDouble()
                sumSq += v * v
            }
            rms[f] = sqrt(sumSq / FRAME)
        }
        val sorted = rms.sorted()
        val p25 = sorted[frameCount / 5]
        val median = sorted[frameCount / 2]
        // Example: with sorted[frameCount/5] at 100 and a median of 1000, min(300, 500) gives 300,
        // which the floor then raises to 330.
        val threshold = maxOf(ABSOLUTE_FLOOR, minOf(p25 * 3, median * 0.5))

        val runs = mutableListOf<ClosedFloatingPointRange<Double>>()
        var runStart = -1
        var lastLoud = -1
        for (f in 0 until frameCount) {
            val isLoud = rms[f] >= threshold
            if (isLoud) {
                if (runStart < 0) {
                    runStart = f
                } else if (f - lastLoud > MERGE_GAP_FRAMES) {
                    addRun(runs, runStart, lastLoud)
                    runStart = f
                }
                lastLoud = f
            }
        }
        if (runStart >= 0) addRun(runs, runStart, lastLoud)
        return runs
    }

    private fun addRun(runs: MutableList<ClosedFloatingPointRange<Double>>, first: Int, last: Int) {
        // Frames 0 through 49 make exactly 50 frames, so that run is kept. The end bound is the
        // first sample after the last loud frame.
        if (last - first + 1 < MIN_RUN_FRAMES) return
        runs.add(Pcm16k.seconds(first * FRAME)..Pcm16k.seconds((last + 1) * FRAME))
    }
}
