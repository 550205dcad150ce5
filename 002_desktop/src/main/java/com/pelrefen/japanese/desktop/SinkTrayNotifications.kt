package com.pelrefen.japanese.desktop

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.service.DesktopNotificationService

/** Wires desktop local notifications into the tray (when the platform service exposes a sink). */
internal fun sinkTrayNotifications(container: AppContainer, trayState: TrayState) {
    (container.notificationService as? DesktopNotificationService)?.sink = { title, body ->
        trayState.sendNotification(Notification(title, body))
    }
}
