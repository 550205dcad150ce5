/*
 * The desktop build's PlatformServices: JavaFX playback, the OS speech command, Java Sound
 * recording, tray-backed notifications and the store service. The Mac App Store service is used
 * only for an App Store build whose StoreKit bridge loads; every other build gets the desktop
 * store, which cannot purchase. OCR reads images through Tesseract.
 */
package com.pelrefen.japanese.platform

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.service.DesktopNotificationService
import com.pelrefen.japanese.service.DesktopStoreService
import com.pelrefen.japanese.service.MacAppStoreStoreService
import com.pelrefen.japanese.service.NotificationService
import com.pelrefen.japanese.service.StoreService

/** 桌面版平台服务工厂。 */
class DesktopPlatformServices(private val context: PlatformContext) : PlatformServices {

    // JavaFX MediaPlayer keeps playing with no window focus, so background players need nothing extra.
    override fun createAudioPlayer(background: Boolean): AudioPlayerEngine = JavaFxAudioPlayer()

    override fun createTts(): TtsEngine = DesktopTts()

    override fun createRecorder(): AudioRecorder = JavaSoundRecorder()

    override fun createNotificationService(container: AppContainer): NotificationService =
        DesktopNotificationService(context, container)

    override fun createStoreService(container: AppContainer): StoreService {
        // StoreKit is tried only for App Store builds; loadOrNull is null off macOS or without the dylib.
        val bridge = if (AppConfig.isAppStore) StoreKitBridge.loadOrNull() else null
        return if (bridge != null) {
            MacAppStoreStoreService(context, container.authService, container.apiService, bridge)
        } else {
            DesktopStoreService(context, container.authService, container.apiService)
        }
    }

    override val actions: PlatformActions = DesktopActions(context)

    override val ocr: OcrEngine = TesseractOcrEngine()

    override val widgets: WidgetBridge = WidgetBridge.Noop
}
