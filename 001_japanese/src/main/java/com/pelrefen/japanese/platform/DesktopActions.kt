/*
 * Performs desktop side effects for the shared platform interface: opening links and mail drafts,
 * clipboard sharing, saving images and files, and opening OS settings pages. Failures come back as
 * false or as a toast, never as an exception. Saves go straight into folders under the user's home
 * unless the platform context reports a sandbox. In that case a native save dialog is queued on
 * the Swing event thread, and the copy happens after the user picks a location.
 */
package com.pelrefen.japanese.platform

import androidx.compose.ui.graphics.ImageBitmap
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.URI
import java.net.URLEncoder
import javax.swing.SwingUtilities

class DesktopActions(private val context: PlatformContext) : PlatformActions {

    /**
     * The java.awt.Desktop browser is tried first, then the OS opener command. Any exception,
     * including a malformed URI, yields false; true means only that the launch was started.
     */
    override fun openUrl(url: String): Boolean = runCatching {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url))
        } else {
            val cmd = when {
                PlatformContext.isMac -> listOf("open", url)
                PlatformContext.isWindows -> listOf("rundll32", "url.dll,FileProtocolHandler", url)
                else -> listOf("xdg-open", url)
            }
            ProcessBuilder(cmd).start()
        }
        true
    }.getOrDefault(false)

    /**
     * enc swaps URLEncoder's plus signs for %20, so a subject "a b" becomes "a%20b" in the mail
     * link.
     */
    override fun openEmail(to: String, subject: String, body: String): Boolean =
        openUrl("mailto:$to?subject=${enc(subject)}&body=${enc(body)}")

    /**
     * No native share sheet is used here, so title goes unused and the text lands on the
     * clipboard.
     */
    override fun shareText(text: String, title: String) {
        copyToClipboard(text)
        AppToast.show("已复制到剪贴板")
    }

    override fun shareImage(image: ImageBitmap, fileName: String, targetPackage: String?, title: String) {
        saveImageWithDialog(image, fileName, title)
    }

    override fun saveImageToGallery(image: ImageBitmap, fileName: String): Boolean {
        // 沙盒环境下改走系统保存对话框
        if (PlatformContext.isSandboxed) {
            saveImageWithDialog(image, fileName, "保存图片")
            // True here means only that the dialog was queued, before the user saves or cancels.
            return true
        }
        val dir = picturesDir()
        return runCatching {
            dir.mkdirs()
            // Encoding sits inside runCatching, so an encode or write failure returns false and
            // skips the toast.
            val bytes = image.encodeToPng()
            File(dir, fileName).writeBytes(bytes)
            AppToast.show("已保存到 ${dir.name}/$fileName")
            true
        }.getOrDefault(false)
    }

    override fun sharePdf(file: File, title: String) {
        saveWithDialog(file, file.name, title)
    }

    override fun saveToDownloads(file: File, fileName: String, mimeType: String): Boolean {
        return runCatching {
            // 沙盒环境下统一走系统保存对话框
            if (PlatformContext.isSandboxed) {
                saveWithDialog(file, fileName, "保存文件")
                // This return leaves saveToDownloads itself, because runCatching is inline.
                return true
            }
            val dir = downloadsDir()
            dir.mkdirs()
            // Any existing file with the same name in Downloads is replaced.
            file.copyTo(File(dir, fileName), overwrite = true)
            AppToast.show("已保存到 ${dir.name}/$fileName")
            true
        }.getOrDefault(false)
    }

    override fun copyToClipboard(text: String) {
        runCatching {
            // Clipboard errors, such as those in a headless environment, are swallowed silently.
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        }
    }

    override fun openNotificationSettings() {
        when {
            // The result of openUrl is discarded, so a settings page that fails to open shows no
            // message.
            PlatformContext.isMac -> openUrl("x-apple.systempreferences:com.apple.Notifications-Settings.extension")
            PlatformContext.isWindows -> openUrl("ms-settings:notifications")
            else -> AppToast.show("请在系统设置里管理通知")
        }
    }

    override fun openTtsSettings() {
        when {
            PlatformContext.isMac -> openUrl("x-apple.systempreferences:com.apple.preference.universalaccess?SpokenContent")
            PlatformContext.isWindows -> openUrl("ms-settings:speech")
            else -> AppToast.show("请在系统设置里安装日语语音")
        }
    }

    // ── 私有 ──

    private fun saveImageWithDialog(image: ImageBitmap, fileName: String, title: String) {
        // The PNG is encoded on the calling thread, so a failure toasts right away and no dialog
        // is queued.
        val bytes = runCatching { image.encodeToPng() }.getOrElse {
            AppToast.show("生成图片失败"); return
        }
        SwingUtilities.invokeLater {
            val fd = FileDialog(null as Frame?, title, FileDialog.SAVE)
            fd.directory = picturesDir().absolutePath
            fd.file = fileName
            // FileDialog is modal, so this blocks until it closes. A null directory or file
            // afterwards means the user cancelled.
            fd.isVisible = true
            val dir = fd.directory ?: return@invokeLater
            val name = fd.file ?: return@invokeLater
            runCatching {
                File(dir, name).writeBytes(bytes)
                AppToast.show("已保存 $name")
            }.onFailure { AppToast.show("保存失败：${it.message}") }
        }
    }

    private fun saveWithDialog(source: File, fileName: String, title: String) {
        SwingUtilities.invokeLater {
            val fd = FileDialog(null as Frame?, title, FileDialog.SAVE)
            // Unlike the image dialog, this one starts in Downloads, and it overwrites the chosen
            // target.
            fd.directory = downloadsDir().absolutePath
            fd.file = fileName
            fd.isVisible = true
            val dir = fd.directory ?: return@invokeLater
            val name = fd.file ?: return@invokeLater
            runCatching {
                source.copyTo(File(dir, name), overwrite = true)
                AppToast.show("已保存 $name")
            }.onFailure { AppToast.show("保存失败：${it.message}") }
        }
    }

    /**
     * Both folders are resolved from the user.home system property on every call.
     */
    private fun picturesDir(): File = File(System.getProperty("user.home"), "Pictures/银妆日语")
    private fun downloadsDir(): File = File(System.getProperty("user.home"), "Downloads")

    private fun enc(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
