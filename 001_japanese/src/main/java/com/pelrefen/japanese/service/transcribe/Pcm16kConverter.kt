/*
 * Turns decoded audio blocks into 16 kHz mono Int16: each block is read in native byte order as
 * Float or Int16, averaged to mono, passed through one persistent SincResampler, then quantized.
 * finish must be called once after the last block so the samples the resampler still holds back
 * are emitted.
 */
package com.pelrefen.japanese.service.transcribe

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** 解码块 → 单声道 Float → 16 kHz Int16；跨块重采样只按需保留少量边界样本。 */
class Pcm16kConverter(sampleRate: Int, private val channels: Int, private val isFloat: Boolean) {
    private val resampler = SincResampler(inputRate = sampleRate, outputRate = 16000)

    init {
        require(channels > 0) { "声道数必须大于 0" }
    }

    /** 把一个解码块（本机字节序）转成 16 kHz 单声道 Int16。 */
    fun convert(bytes: ByteBuffer): ShortArray {
        // order() also changes the byte order of the caller's buffer, because it returns that same
        // buffer.
        val view = bytes.order(ByteOrder.nativeOrder())
        val mono = if (isFloat) {
            val interleaved = FloatArray(view.remaining() / 4)
            view.asFloatBuffer().get(interleaved)
            PcmConversion.floatToMonoFloat(interleaved, channels)
        } else {
            val interleaved = ShortArray(view.remaining() / 2)
            view.asShortBuffer().get(interleaved)
            PcmConversion.int16ToMonoFloat(interleaved, channels)
        }
        return PcmConversion.floatToInt16(resampler.process(mono))
    }

    /** 源数据耗尽后补出重采样器尾部延迟的样本。 */
    fun finish(): ShortArray = PcmConversion.floatToInt16(resampler.flush())
}
