/*
 * Synthesizes a half-second 440 Hz sine as 16-bit mono PCM, writes it as a cached WAV, plays it,
 * and returns the player's state read before release.
 */
package com.pelrefen.japanese.desktop

import com.pelrefen.japanese.platform.JavaFxAudioPlayer
import com.pelrefen.japanese.platform.PlatformContext
import kotlinx.coroutines.delay
import java.io.ByteArrayInputStream
import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.sin

/**
 * Audio playback smoke test. Writes a short tone WAV and plays it via [JavaFxAudioPlayer],
 * reporting playing/duration/failure so any real issue is visible.
 */
object AudioSmoke {
  suspend fun play(context: PlatformContext): String {
    val file = File(context.cacheDir, "smoke_tone.wav")
    val rate = 16_000f
    // 0.5 s at 16,000 Hz gives 8,000 samples, so pcm holds 16,000 bytes.
    val samples = (rate * 0.5f).toInt()
    val pcm = ByteArray(samples * 2)
    for (i in 0 until samples) {
      val v = (sin(2.0 * Math.PI * 440.0 * i / rate) * 12_000).toInt()
      // Low byte first: little-endian, matching bigEndian=false below; amplitude 12,000 stays
      // within the signed 16-bit range.
      pcm[i * 2] = (v and 0xff).toByte()
      pcm[i * 2 + 1] = ((v shr 8) and 0xff).toByte()
    }
    val format = AudioFormat(rate, 16, 1, true, false)
    // Length counts frames; mono 16-bit means one frame per sample.
    val stream = AudioInputStream(ByteArrayInputStream(pcm), format, samples.toLong())
    stream.use { AudioSystem.write(it, AudioFileFormat.Type.WAVE, file) }

    val player = JavaFxAudioPlayer()
    player.load(file.absolutePath)
    player.play()
    delay(1_500) // let the tone play (it is 0.5s)
    val report =
      "playing=${player.isPlaying.value} duration=${player.durationSec.value} failure=${player.failure.value}"
    // State is captured before release so the report reflects the loaded player.
    player.release()
    return report
  }
}
