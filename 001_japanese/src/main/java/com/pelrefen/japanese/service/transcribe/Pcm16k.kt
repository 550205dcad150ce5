/*
 * Fixes the 16 kHz, 2-byte-per-sample PCM format; seconds(32_000) gives 2.0.
 */
package com.pelrefen.japanese.service.transcribe

/**
 * 16 kHz 单声道 PCM 采样格式的常量。
 */
object Pcm16k {
    const val SAMPLE_RATE: Int = 16_000
    /** 16-bit PCM，每采样 2 字节。 */
    const val BYTES_PER_SAMPLE: Int = 2

    /** [samples] 个采样对应的时长（秒）。 */
    fun seconds(samples: Int): Double = samples.toDouble() / SAMPLE_RATE
}
