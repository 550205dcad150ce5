/*
 * Converts between interleaved Int16 or Float PCM and mono Float, and back to Int16 or
 * little-endian bytes. It uses a scale of 32768, so Int16 maps to [-1, 1).
 */
package com.pelrefen.japanese.service.transcribe

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

/** PCM 在本管线的两种形态：设备输出用 Int16，重采样用 Float。纯数组入参以便共测。 */
object PcmConversion {
    private const val PCM16_SCALE = 32768f

    /** Int16 交错 → 单声道 Float：累计各声道后再除声道数。 */
    fun int16ToMonoFloat(interleaved: ShortArray, channels: Int): FloatArray {
        require(channels > 0) { "声道数必须大于 0" }
        // Integer division drops a trailing incomplete frame; for example, 5 stereo samples give 2
        // frames.
        val frames = interleaved.size / channels
        return FloatArray(frames) { frame ->
            var sum = 0f
            repeat(channels) { channel ->
                sum += (interleaved[frame * channels + channel].toInt()) / PCM16_SCALE
            }
            sum / channels
        }
    }

    /** Float 交错 → 单声道 Float：单声道原样复制，多声道累计各声道后平均。 */
    fun floatToMonoFloat(interleaved: FloatArray, channels: Int): FloatArray {
        require(channels > 0) { "声道数必须大于 0" }
        // Returning a copy means the result never shares the caller's array.
        if (channels == 1) return interleaved.copyOf()
        val frames = interleaved.size / channels
        return FloatArray(frames) { frame ->
            var sum = 0f
            repeat(channels) { channel -> sum += interleaved[frame * channels + channel] }
            sum / channels
        }
    }

    /** Float（约定 [-1, 1]）→ Int16：四舍五入并饱和裁剪到 short 区间，-1.0 → -32768。 */
    fun floatToInt16(samples: FloatArray): ShortArray =
        ShortArray(samples.size) { i ->
            (samples[i] * PCM16_SCALE).roundToInt().coerceIn(-32768, 32767).toShort()
        }

    /** Int16[from, to) → WAV data 块需要的小端 16-bit PCM 字节。 */
    fun toLittleEndianBytes(samples: ShortArray, from: Int, to: Int): ByteArray {
        // from must not exceed to; each sample takes two bytes, low byte first.
        val buffer = ByteBuffer.allocate((to - from) * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in from until to) buffer.putShort(samples[i])
        return buffer.array()
    }
}
