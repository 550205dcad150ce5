/*
 * Holds one recognition chunk and works out its end time from the sample count.
 */
package com.pelrefen.japanese.service.transcribe

/** 一段 16 kHz 单声道 Int16 识别块；start 为其在源中的起始秒数。 */
class PcmChunk(val samples: ShortArray, val start: Double) {
    val duration get() = Pcm16k.seconds(samples.size)
    val end get() = start + duration
}
