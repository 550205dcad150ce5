package com.pelrefen.japanese.desktop

import com.pelrefen.japanese.platform.AppLog
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.platform.PlatformContext
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import kotlin.concurrent.thread

/**
 * Windows 下把 pelrefen:// 协议注册给当前可执行文件。
 *
 * 经 `reg import` 写 HKCU\Software\Classes（用户级、无需管理员），版本与
 * 可执行路径都没变则跳过。
 */
object WindowsUrlScheme {

    fun registerIfNeeded(context: PlatformContext) {
        if (!PlatformContext.isWindows) return
        val prefs = context.prefs("desktop_shell")
        // If the OS does not report the current executable path, registration is skipped entirely.
        val exe = ProcessHandle.current().info().command().orElse(null) ?: return
        val stamp = "${context.appVersionName}|$exe"
        // The stamp has the form "<version>|<exe path>", so a change to either the version or the
        // path makes the import run again.
        if (prefs.getString("url_scheme_registered", null) == stamp) return
        // The work runs off the caller's thread because reading the output of reg import and
        // waiting for it blocks until the child process exits.
        thread(name = "yz-url-scheme", isDaemon = true) {
            val ok = runCatching { importRegFile(exe) }.getOrElse { e ->
                AppLog.w("UrlScheme", "写注册表失败：${e.message}")
                false
            }
            if (ok) {
                prefs.edit().putString("url_scheme_registered", stamp).apply()
            } else {
                AppLog.w("UrlScheme", "pelrefen:// 协议注册失败，深链将无法从系统拉起")
            }
        }
    }

    /**
     * 生成 UTF-16LE 带 BOM 的 .reg 文件交给 reg import。命令行参数里的
     * %1 由 Windows 自己填——双引号按 .reg 的转义语法写。
     */
    private fun importRegFile(exe: String): Boolean {
        val base = "HKEY_CURRENT_USER\\Software\\Classes\\pelrefen"
        val body = buildString {
            append("Windows Registry Editor Version 5.00\r\n\r\n")
            append("[$base]\r\n")
            append("@=\"URL:pelrefen\"\r\n")
            append("\"URL Protocol\"=\"\"\r\n\r\n")
            append("[$base\\DefaultIcon]\r\n")
            // In the registry this becomes "path",0, which points the icon at the first icon
            // resource of the executable.
            append("@=\"\\\"${escapeRegValue(exe)}\\\",0\"\r\n\r\n")
            append("[$base\\shell\\open\\command]\r\n")
            // In the registry this becomes "path" "%1", so the launched URL reaches the executable
            // as one quoted argument.
            append("@=\"\\\"${escapeRegValue(exe)}\\\" \\\"%1\\\"\"\r\n")
        }
        val file = File.createTempFile("pelrefen-url-scheme", ".reg")
        try {
            file.outputStream().use { out ->
                out.write(byteArrayOf(0xFF.toByte(), 0xFE.toByte())) // UTF-16LE BOM
                out.write(body.toByteArray(Charsets.UTF_16LE))
            }
            val proc = ProcessBuilder("reg", "import", file.absolutePath)
                .redirectErrorStream(true)
                .start()
            // The output is read fully before waitFor, with stderr merged into it, so a filled
            // pipe cannot stall the child process.
            val output = proc.inputStream.bufferedReader(Charsets.UTF_8).readText()
            val code = proc.waitFor()
            if (code != 0) AppLog.w("UrlScheme", "reg import 退出码 $code：${output.trim()}")
            return code == 0
        } finally {
            // The temp file is removed whether the import succeeds, fails or throws.
            file.delete()
        }
    }

    /** .reg 字符串里 \ 和 " 要转义。 */
    private fun escapeRegValue(v: String): String =
        v.replace("\\", "\\\\").replace("\"", "\\\"")
}
