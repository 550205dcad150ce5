/*
 * Declares the factory a platform implements to supply audio playback, speech, recording,
 * notification and store services, plus action, OCR and widget objects. The notification and store
 * factories receive the AppContainer, and only audioTranscriber has a default.
 */
package com.pelrefen.japanese.platform

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.service.NotificationService
import com.pelrefen.japanese.service.StoreService

/**
 * 工厂：为当前平台构造各平台服务（播放 / TTS / 录音 / 通知 / 商店 等）。
 */
interface PlatformServices {
    fun createAudioPlayer(background: Boolean = false): AudioPlayerEngine
    fun createTts(): TtsEngine
    fun createRecorder(): AudioRecorder
    fun createNotificationService(container: AppContainer): NotificationService
    fun createStoreService(container: AppContainer): StoreService

    val actions: PlatformActions
    val ocr: OcrEngine

    /**
     * 音频文件日语转写（见 AudioTranscriber）。默认不支持，需要的平台实现 override 即可。
     */
    val audioTranscriber: AudioTranscriber get() = AudioTranscriber.Unsupported

    /**
     * 原生桌面小组件桥接（见 WidgetBridge）。
     */
    val widgets: WidgetBridge
}
