/*
 * Carries a user-facing Chinese reason for a failed transcription. The companion factories fix
 * each message so callers pick a case instead of writing text, and only cannotDecode passes on an
 * underlying cause.
 */
package com.pelrefen.japanese.service.transcribe

/**
 * 转写失败。[message] 是给用户看的中文原因。
 */
class AudioTranscriptionException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    companion object {
        fun noAudioTrack() = AudioTranscriptionException("这个文件里没有找到声音。")
        fun cannotDecode(cause: Throwable? = null) =
            AudioTranscriptionException("读不了这个文件的格式。可以先转成 m4a 或 mp3 再导入。", cause)
        fun noSpeech() =
            AudioTranscriptionException("转完了，但没听出日语。录音太小声，或者不是日语？")
        fun recognizerUnavailable(detail: String) =
            AudioTranscriptionException("系统语音识别暂时不可用（$detail），稍后再试。")
        fun timedOut() = AudioTranscriptionException("系统识别长时间没有返回，请重试。")
    }
}
