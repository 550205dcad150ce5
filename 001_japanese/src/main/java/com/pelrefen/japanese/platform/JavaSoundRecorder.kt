/*
 * Records the microphone as 16 kHz, 16-bit, mono, signed, little-endian PCM, buffered in memory by
 * a daemon thread. That thread also stores each chunk's peak sample for a level meter. stop writes
 * the buffer as a WAV file to the file given to start, while release ends capture without writing.
 */
package com.pelrefen.japanese.platform

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine

import kotlin.concurrent.thread

internal class JavaSoundRecorder : AudioRecorder {
    override val fileExtension: String = "wav"
    private val format = AudioFormat(16_000f, 16, 1, true, false)
    private var line: TargetDataLine? = null
    private var worker: Thread? = null
    private val buffer = ByteArrayOutputStream()
    @Volatile private var amplitude = 0
    @Volatile override var isRecording = false
    private var target: File? = null

    override val maxAmplitude: Int get() = amplitude

    override fun start(outputFile: File) {
        release()
        val info = DataLine.Info(TargetDataLine::class.java, format)
        if (!AudioSystem.isLineSupported(info)) error("没有可用的麦克风")
        val l = AudioSystem.getLine(info) as TargetDataLine
        l.open(format)
        l.start()
        line = l
        target = outputFile
        buffer.reset()
        isRecording = true
        worker = thread(isDaemon = true, name = "yz-recorder") {
            // At this format, 3200 bytes are 1600 samples, which is 100 ms of audio.
            val chunk = ByteArray(3200)
            while (isRecording) {
                // read blocks until the chunk is filled, so isRecording is checked about every 100
                // ms.
                val n = l.read(chunk, 0, chunk.size)
                if (n > 0) {
                    buffer.write(chunk, 0, n)
                    var peak = 0
                    var i = 0
                    while (i + 1 < n) {
                        // The low byte is masked to 0..255 and the high byte is shifted in
                        // sign-extended; toShort keeps the 16 bits. Bytes 0x00, 0x80 give -32768,
                        // whose absolute value is 32768.
                        val sample = (chunk[i].toInt() and 0xff) or (chunk[i + 1].toInt() shl 8)
                        peak = maxOf(peak, kotlin.math.abs(sample.toShort().toInt()))
                        i += 2
                    }
                    amplitude = peak
                }
            }
        }
    }

    override fun stop() {
        if (!isRecording) return
        isRecording = false
        // Waits up to one second for the worker to finish its last write before the buffer is
        // read.
        worker?.join(1000)
        line?.stop()
        line?.close()
        line = null
        val bytes = buffer.toByteArray()
        target?.let { file ->
            AudioInputStream(ByteArrayInputStream(bytes), format, bytes.size / format.frameSize.toLong()).use {
                AudioSystem.write(it, AudioFileFormat.Type.WAVE, file)
            }
        }
        amplitude = 0
    }

    /**
     * Called by start, so any previous line is stopped and dropped before a new one opens.
     */
    override fun release() {
        isRecording = false
        runCatching {
            line?.stop()
            line?.close()
        }
        line = null
        worker?.join(1000)
        worker = null
    }
}
