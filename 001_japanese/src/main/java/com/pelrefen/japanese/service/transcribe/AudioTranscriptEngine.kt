package com.pelrefen.japanese.service.transcribe

/**
 * 录音转写用哪个引擎。
 */
enum class AudioTranscriptEngine {
    /** 设备上的系统语音识别。 */
    ANDROID_ON_DEVICE;
}
