package com.pelrefen.japanese.service.transcribe

/**
 * 一次录音转写任务的进度。
 *
 * [AudioTranscriptionService] 在转写过程中陆续回调它，供 UI 据此显示进度条、
 * 切换状态文字。三个阶段依次是「准备 → 下载识别包 → 转写」。
 */
sealed interface AudioTranscriptionProgress {
    /** 正在读取音频文件。 */
    data object PreparingAudio : AudioTranscriptionProgress

    /** 正在下载语言识别包。[fraction] 取 0..1，未知时为 `null`。 */
    data class DownloadingModel(val fraction: Double?) : AudioTranscriptionProgress

    /** 正在转写；[fraction] 为转写进度比例 0..1。 */
    data class Transcribing(val fraction: Double) : AudioTranscriptionProgress
}
