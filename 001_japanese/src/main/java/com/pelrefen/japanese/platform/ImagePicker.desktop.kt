/*
 * Shows a native file dialog on the Swing event thread, limited to common image extensions, and
 * passes the chosen file's bytes and name, or null, to the newest callback; desktop offers no
 * camera capture.
 */
package com.pelrefen.japanese.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import java.awt.FileDialog
import java.io.FilenameFilter
import java.awt.Frame
import java.io.File
import javax.swing.SwingUtilities

/**
 * 桌面 actual：走 AWT FileDialog。点按钮弹本机原生文件选择器,
 * 选不到(取消)返回 null；选到读字节 + 文件名。
 */
@Composable
actual fun rememberImagePicker(onPicked: (PickedImage?) -> Unit): () -> Unit {
    // Holding onPicked in state lets the launcher, remembered once, still call the latest
    // callback.
    val callback = rememberUpdatedState(onPicked)
    return remember(callback) {
        {
            // The launcher returns at once; the dialog and callback run later on the event
            // dispatch thread.
            SwingUtilities.invokeLater {
                val dialog = FileDialog(null as Frame?, "选择图片", FileDialog.LOAD).apply {
                    filenameFilter = FilenameFilter { _, name ->
                        val n = name.lowercase()
                        n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg") ||
                            n.endsWith(".webp") || n.endsWith(".bmp")
                    }
                }
                dialog.isVisible = true // 阻塞直到用户选择/取消
                val dir = dialog.directory
                val file = dialog.file
                if (dir != null && file != null) {
                    // A read failure also reaches the callback as null, just like cancelling.
                    val bytes = runCatching { File(dir, file).readBytes() }.getOrNull()
                    callback.value(bytes?.let { PickedImage(it, file) })
                } else {
                    callback.value(null) // 用户取消
                }
            }
        }
    }
}

/**
 * Always null here, so onCaptured and onDenied are never called.
 */
@Composable
actual fun rememberImageCapture(
    onCaptured: (PickedImage?) -> Unit,
    onDenied: () -> Unit,
): (() -> Unit)? = null // 桌面端不提供拍照
