/*
 * Resamples a mono Float stream with a windowed-sinc kernel over a sliding input buffer addressed
 * by absolute sample index. process appends input, emits every output whose kernel is fully
 * covered by received input, then trims input that no later output can reach. flush emits the
 * outputs whose centres lie inside the input, treating samples past the end as zero.
 */
package com.pelrefen.japanese.service.transcribe

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * 流式单声道重采样：Blackman 窗 sinc 核，抗混叠截止在输出侧比值处。
 * 输入输出采样率相同时原样直通；下采样（截止 f_out/f_in 同步收窄）、
 * 上采样截止 1.0 都由同一个核处理。
 */
class SincResampler(inputRate: Int, outputRate: Int = 16000) {
    private val isPassthrough: Boolean
    private val step: Double            // 每个输出样本前进的输入样本数
    private val cutoff: Double          // 截止频率，取输出侧比值
    private val halfWidth: Int          // 核半宽（输入样本），每侧 ZERO_CROSSINGS 个过零
    private val kernel: DoubleArray     // 采样定义域 [0, halfWidth]，过采样插值
    private var buffer: FloatArray      // buffer[0] 的绝对输入下标是 bufferStart
    private var bufferStart = 0L
    private var totalInput = 0L         // 已收到的输入总样本数
    private var outputIndex = 0L        // 已产出的输出样本数

    init {
        require(inputRate > 0 && outputRate > 0) { "采样率必须大于 0" }
        isPassthrough = inputRate == outputRate
        step = inputRate.toDouble() / outputRate
        cutoff = minOf(1.0, outputRate.toDouble() / inputRate)
        // For example, 32 kHz to 16 kHz gives a cutoff of 0.5 and a halfWidth of 24 input samples;
        // upsampling keeps a cutoff of 1 and a halfWidth of 12.
        halfWidth = ceil(ZERO_CROSSINGS / cutoff).toInt()
        kernel = buildKernel()
        buffer = FloatArray(0)
    }

    /** 输入一批单声道 Float，返回当前已能出齐的输出样本（可能 0 个）。 */
    fun process(input: FloatArray): FloatArray {
        // Passthrough copies the input and never touches the buffer or the counters.
        if (isPassthrough) return input.copyOf()
        if (input.isEmpty()) return FloatArray(0)
        buffer += input
        totalInput += input.size
        val output = produce(finishing = false)
        trim()
        return output
    }

    /** 输入已耗尽：把尾部剩余输出补齐（尾部之外视作零）。 */
    fun flush(): FloatArray {
        if (isPassthrough) return FloatArray(0)
        val output = produce(finishing = true)
        buffer = FloatArray(0)
        bufferStart = totalInput
        return output
    }

    /** 产出所有"需要的输入样本均已到齐（未到尾时）/中心落在真实输入内（到尾时）"的输出。 */
    private fun produce(finishing: Boolean): FloatArray {
        // available is only an upper bound: the whole steps of input not yet turned into output,
        // plus 2 spare slots. The loop stops at the first output that is not ready, and the result
        // is trimmed to the count produced.
        val available = maxOf(
            0.0,
            ((totalInput - outputIndex * step) / step),
        ).toInt() + 2
        val result = FloatArray(available)
        var produced = 0
        while (produced < result.size) {
            val center = outputIndex * step
            val floor = floor(center).toLong()
            // 正常模式：核右端不得越过已读入的输入。
            val ready = if (finishing) center < totalInput else floor + halfWidth < totalInput
            if (!ready) break
            result[produced++] = sampleAt(center, floor)
            outputIndex++
        }
        return result.copyOf(produced)
    }

    private fun sampleAt(center: Double, floor: Long): Float {
        var sum = 0.0
        // Taps run over input indices floor-halfWidth+1 through floor+halfWidth, clipped to what
        // the buffer still holds and to the input received so far.
        val firstInput = maxOf(floor - halfWidth + 1, bufferStart)
        val lastInput = minOf(floor + halfWidth, totalInput - 1)  // 尾部之外视作零
        for (i in firstInput..lastInput) {
            sum += buffer[(i - bufferStart).toInt()] * weight(abs(center - i))
        }
        return sum.toFloat()
    }

    private fun weight(distance: Double): Double {
        val tablePosition = distance * TABLE_RESOLUTION
        val index = tablePosition.toInt()
        // Distances at or beyond the last table entry get zero weight.
        if (index >= kernel.size - 1) return 0.0
        val fraction = tablePosition - index
        return kernel[index] + (kernel[index + 1] - kernel[index]) * fraction
    }

    /** 丢弃所有后续输出不再触及的旧输入。 */
    private fun trim() {
        // Keeps input from one sample before the leftmost tap of the next output onward.
        val oldestNeeded = floor(outputIndex * step).toLong() - halfWidth
        val dropTo = maxOf(bufferStart, oldestNeeded)
        val drop = (dropTo - bufferStart).toInt()
        if (drop <= 0) return
        buffer = buffer.copyOfRange(minOf(drop, buffer.size), buffer.size)
        bufferStart = dropTo
    }

    /** [0, halfWidth] 定义域，cutoff-sinc · Blackman，采样后依赖线性插值重建。 */
    private fun buildKernel(): DoubleArray {
        // For example, halfWidth 24 gives 12289 entries, 512 per input sample.
        val size = halfWidth * TABLE_RESOLUTION + 1
        return DoubleArray(size) { index ->
            val x = index.toDouble() / TABLE_RESOLUTION
            // Scaling by cutoff keeps the kernel's DC gain near 1 when the kernel is widened for
            // downsampling.
            cutoff * sinc(cutoff * x) * blackman(x / halfWidth)
        }
    }

    private fun sinc(x: Double): Double =
        if (abs(x) < SINC_EPSILON) 1.0 else sin(PI * x) / (PI * x)

    /** position 归一化到 [0, 1]，之外为 0。0.42/0.5/0.08 Blackman 窗。 */
    private fun blackman(position: Double): Double =
        if (position >= 1.0) 0.0
        else 0.42 + 0.5 * cos(PI * position) + 0.08 * cos(PI * 2.0 * position)

    private companion object {
        const val ZERO_CROSSINGS = 12       // 每侧过零次数
        const val TABLE_RESOLUTION = 512    // 每输入样本的核采样数（重建用线性插值）
        const val SINC_EPSILON = 1e-9
    }
}
