package com.pelrefen.japanese.service.transcribe

import java.io.Closeable

/** 流式 16 kHz 单声道 Int16 音源。 */
interface PcmSource : Closeable {
    /** 源时长（秒）。 */
    val durationSeconds: Double
    /** 下一块 Int16 16kHz；尾部过后返回 null。 */
    fun read(): ShortArray?
}
