/*
 * Turns a staged recording into timed sentences with the device's offline recogniser. transcribe
 * first makes sure the language pack is present, then on the io dispatcher reads the PCM chunk by
 * chunk. Each chunk goes through recognizeChecked, which may re-recognise it at a lower speed, and
 * its runs are collected. TranscriptSegmenter then splits the collected runs into sentences. The
 * speed is shared across chunks and only ever goes down, so once a chunk forces a slower speed,
 * every later chunk starts at that speed.
 */
package com.pelrefen.japanese.service.transcribe

import com.pelrefen.japanese.platform.AppLog
import com.pelrefen.japanese.platform.AudioTranscriber
import com.pelrefen.japanese.platform.ChunkRecognition
import com.pelrefen.japanese.platform.LanguagePackResult
import com.pelrefen.japanese.platform.TranscriberAvailability

import java.util.concurrent.CancellationException

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 录音 → 端侧转写的编排器：PCM 分片 → 端侧识别 → 逐 run 打时间码 → 切句。
 *
 * 一次 [transcribe]：
 *   1. 确认识别引擎就绪，缺语言包则先安装。
 *   2. 逐块读 PCM 并识别。
 *   3. QC：若一片的句子都没有逐词时间码，倍速压到 [SPEED_WITHOUT_TIMING]；否则用
 *     [SpeechCoverage.uncoveredSpeech] 找未被词覆盖的语音，有就减半倍速重转该片。
 *   4. 由 TranscriptSegmenter 把所有 runs 切成句子。
 */
class AudioTranscriptionService(
    private val transcriber: AudioTranscriber,
    /** 转写所用的调度器，默认 `Dispatchers.IO`。 */
    private val io: CoroutineDispatcher = Dispatchers.IO,
    /** 第一次识别的倍速。 */
    private val initialSpeed: Int = INITIAL_SPEED,
) {
    /** 转写一个录音文件，进度通过 [progress] 回调报告。没有识别出任何句子时抛出异常。 */
    suspend fun transcribe(
        file: StagedAudioFile,
        progress: (AudioTranscriptionProgress) -> Unit,
    ): AudioTranscript {
        // This is reported first; ensureLanguagePack may switch to DownloadingModel and report
        // PreparingAudio again after installing.
        progress(AudioTranscriptionProgress.PreparingAudio)

        // 离线引擎依赖系统级语言包，缺包先下载。
        ensureLanguagePack(progress)

        // The language-pack check runs on the caller's context, and only the PCM reading and
        // recognition move to io.
        return withContext(io) {
            // use closes the PCM source on normal return, on a thrown exception and on
            // cancellation.
            transcriber.openPcm(file.file).use { pcm ->
                val chunks = PcmChunkReader(pcm)
                val allRuns = mutableListOf<TranscriptRun>()
                var speed = initialSpeed
                // Starts from the duration the source reports and grows if chunks read past it, so
                // a source reporting 0 still ends with a usable duration.
                var totalDuration = pcm.durationSeconds

                progress(AudioTranscriptionProgress.Transcribing(0.0))
                ensureActive()

                // 逐块：识别 → 降速 QC → 收集 runs。
                while (true) {
                    val chunk = chunks.next() ?: break
                    // The destructured second value is the speed the chunk finished at, carried
                    // into the next iteration.
                    val recognition = recognizeChecked(chunk, speed).also { (_, usedSpeed) ->
                        speed = usedSpeed // 下一片沿用本片最后用的倍速。
                    }.first
                    allRuns += RecognitionRuns.from(recognition, chunk)

                    // 总时长取已知时长与已读到位置的较大者。
                    totalDuration = max(totalDuration, chunk.end)
                    // Guards the division when no duration is known. For example, chunk.end 300
                    // over 600 seconds reports 0.5, and progress is capped at 0.99 so that 1.0 is
                    // sent only after segmenting succeeds.
                    if (totalDuration > 0) {
                        progress(
                            AudioTranscriptionProgress.Transcribing(
                                min(0.99, chunk.end / totalDuration),
                            ),
                        )
                    }
                    ensureActive()
                }

                val segments = TranscriptSegmenter.segments(allRuns)
                // An empty recording, or one with no recognised speech, ends here without
                // returning a transcript.
                if (segments.isEmpty()) throw AudioTranscriptionException.noSpeech()

                progress(AudioTranscriptionProgress.Transcribing(1.0))
                AppLog.i(
                    TAG,
                    "录音转文字完成：${totalDuration.toInt()} 秒，${segments.size} 句，最后倍速 $speed",
                )

                AudioTranscript(
                    title = file.title,
                    duration = totalDuration,
                    engine = "ANDROID_ON_DEVICE",
                    segments = segments,
                )
            }
        }
    }

    /** 转写需要系统级语言包。已就绪直接返回；缺包则先下载，下载未完成时抛出异常。 */
    private suspend fun ensureLanguagePack(
        progress: (AudioTranscriptionProgress) -> Unit,
    ) {
        when (val state = transcriber.availability()) {
            TranscriberAvailability.Ready -> return
            is TranscriberAvailability.Unavailable -> throw AudioTranscriptionException(state.reason)
            TranscriberAvailability.NeedsLanguagePack -> Unit
        }

        // A null value is reported before the install callback supplies any progress value.
        progress(AudioTranscriptionProgress.DownloadingModel(null))
        // 下载进度经回调转成 DownloadingModel。
        when (val result = transcriber.installLanguagePack { progress(AudioTranscriptionProgress.DownloadingModel(it)) }) {
            LanguagePackResult.Installed -> progress(AudioTranscriptionProgress.PreparingAudio)
            // 系统只是排进了下载队列，本次无法转写。
            LanguagePackResult.Scheduled ->
                throw AudioTranscriptionException("系统已把日语识别包排进下载队列（通常要等连上 Wi-Fi）。下载好之后再来转。")
            is LanguagePackResult.Failed -> throw AudioTranscriptionException(result.message)
        }
    }

    /**
     * 识别一片并做质量检查。
     *
     * 若所有句子都没有逐词时间码，直接返回，倍速压到不高于 [SPEED_WITHOUT_TIMING]。
     * 否则只要倍速高于 [MIN_SPEED]，就用 [SpeechCoverage.uncoveredSpeech] 找未被词覆盖的语音；
     * 有则减半倍速重转，字数更多才采用新结果。降速重转失败时保留原结果。
     *
     * 返回 [ChunkRecognition] 和最后用的倍速。
     */
    private suspend fun recognizeChecked(
        chunk: PcmChunk,
        startSpeed: Int,
    ): Pair<ChunkRecognition, Int> {
        val first = recognizeWithOneRetry(chunk, startSpeed)
        var best = first
        var speed = startSpeed

        // The isNotEmpty check is needed because all() is true for an empty list, and an empty
        // result should still go to the coverage check. At speed 8 a result without word timing
        // returns speed 4; at speed 2 it stays 2.
        if (first.segments.isNotEmpty() && first.segments.all { it.words.isEmpty() }) {
            return first to startSpeed.coerceAtMost(SPEED_WITHOUT_TIMING)
        }

        // Integer halving from the default 8 goes 4 then 2, so a chunk is retried at most twice.
        while (speed > MIN_SPEED) {
            // Coverage is always measured against the current best result, not the first one.
            val offsets = best.segments.flatMap { it.words }.map { it.offset }
            val uncovered = SpeechCoverage.uncoveredSpeech(chunk.samples, offsets)
            if (uncovered.isEmpty()) return best to speed

            val next = speed / 2
            AppLog.w(TAG, "第 ${chunk.start.toInt()} 秒起的一段疑似丢句（${uncovered.size} 处），按 $next 倍速重转")
            val retried = try {
                transcriber.recognize(chunk, next)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.w(TAG, "降速重转失败，保留原结果：${e.message}")
                return best to speed
            }
            // 只在降速后识别出更多字时才采用新结果。
            if (retried.characterCount > best.characterCount) {
                best = retried
                speed = next
            } else {
                return best to speed
            }
        }
        // This is reached once speed is at or below MIN_SPEED, and the result is returned without
        // another coverage check.
        return best to speed
    }

    /** 识别一片，失败后等待片刻重试一次。两次都失败就向上抛。 */
    private suspend fun recognizeWithOneRetry(chunk: PcmChunk, speed: Int): ChunkRecognition {
        try {
            return transcriber.recognize(chunk, speed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLog.w(TAG, "第 ${chunk.start.toInt()} 秒起的一段识别失败，重试一次：${e.message}")
            // delay suspends and can be cancelled, so cancelling during the wait skips the retry.
            delay(RETRY_DELAY_MS)
        }
        // This second attempt is outside the try, so its failure propagates through transcribe and
        // aborts the whole transcription.
        return transcriber.recognize(chunk, speed) // 再失败就上抛。
    }

    companion object {
        private const val TAG = "AudioTranscription"

        /** Wait before the single retry of a failed recognition. */
        private const val RETRY_DELAY_MS = 1_000L

        /** 第一次识别的默认倍速。 */
        const val INITIAL_SPEED = 8

        /** 降速重转的倍速下限。 */
        const val MIN_SPEED = 2

        /** 识别结果没有逐词时间码时使用的最高倍速。 */
        const val SPEED_WITHOUT_TIMING = 4
    }
}
