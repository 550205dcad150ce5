/*
 * Roots every desktop subsystem in one data directory: the constructor creates it, and files,
 * cache, database paths and preference files all resolve beneath it. Preference stores are kept
 * per name in a concurrent map under a plain or secure prefix, so repeated calls share one store
 * instance. OS details come from JVM system properties and are read fresh on each access. The
 * companion picks a per-OS default directory and builds a context from it.
 */
package com.pelrefen.japanese.platform

import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * 桌面端"上下文"：给平台层子系统提供数据目录、偏好存储与随包资源。
 */
class PlatformContext(
    /** 数据根目录（数据库、偏好等都放这里或其子目录）。 */
    val dataDir: File,
    val appVersionName: String = "1.0.0",
    val appVersionCode: Long = 1L,
    val isDebug: Boolean = false,
) {
    /**
     * Creating the root up front means databasePath can return a file path directly inside it
     * without callers making parent folders.
     */
    init {
        dataDir.mkdirs()
    }

    val platformName: String get() = "desktop"

    /**
     * 系统友好的操作系统描述，如 "Windows 11 (amd64)"、"Mac OS X 26.1 (aarch64)"。
     */
    val osDescription: String get() {
        val name = System.getProperty("os.name") ?: "Desktop"
        val version = System.getProperty("os.version") ?: ""
        val arch = System.getProperty("os.arch") ?: ""
        return "$name $version ($arch)".trim()
    }

    /**
     * 本机主机名（如 "MacBook-Pro"）加操作系统名，最多 120 个字符。
     * 取不到主机名就退回 "OS名"。
     */
    val deviceName: String get() {
        // Any lookup failure yields null; only the text before the first dot is kept, so
        // "host.local" becomes "host".
        val host = runCatching { InetAddress.getLocalHost().hostName }
            .getOrNull()
            ?.substringBefore('.')
        val os = System.getProperty("os.name") ?: "Desktop"
        // A blank or missing host falls back to the bare OS name, e.g. "Windows 11".
        val name = if (host.isNullOrBlank()) os else "$host ($os)"
        return name.take(120)
    }

    val clientType: String get() = "desktop"

    /**
     * Keys are "plain:<name>" and "secure:<name>", so one name opened both ways gives two distinct
     * stores, and later calls with the same key return the cached one.
     */
    private val storeCache = ConcurrentHashMap<String, KeyValueStore>()

    /** 内部文件目录 */
    val filesDir: File get() = File(dataDir, "files").apply { mkdirs() }

    /** 缓存目录 */
    val cacheDir: File get() = File(dataDir, "cache").apply { mkdirs() }

    /**
     * 数据库文件绝对路径。
     */
    fun databasePath(name: String): String =
        File(dataDir, name).absolutePath

    /** 普通偏好存储（JSON 文件后端）。*/
    fun prefs(name: String): KeyValueStore =
        storeCache.getOrPut("plain:$name") { JsonFileStore(File(dataDir, "prefs/$name.json"), null) }

    /**
     * 加密偏好存储：通过 [SecureFileCipher] 加密写入。
     *
     * 注意：密钥随同数据目录放在本地（`.secure_key`），属"轻量加密"——阻止明文落盘，
     * 不是强安全存储。
     */
    fun securePrefs(name: String): KeyValueStore =
        storeCache.getOrPut("secure:$name") {
            // Plain and secure stores share the prefs subfolder but use different extensions, and
            // every secure store uses the same key file in dataDir.
            JsonFileStore(
                file = File(dataDir, "prefs/$name.secure"),
                cipher = SecureFileCipher(File(dataDir, ".secure_key")),
            )
        }

    /** 随打包资源：classloader 资源中的 `assets/<name>`（由 desktopMain resources 提供）*/
    fun openBundledAsset(name: String): InputStream =
        PlatformContext::class.java.classLoader.getResourceAsStream("assets/$name")
            ?: error("随包资源不存在：assets/$name（检查 desktopMain 的 resources 配置）")

    companion object {
        const val APP_DIR = "PelrefenJapanese"

        /** 按当前操作系统得到默认数据目录 */
        fun defaultDataDir(): File {
            val os = System.getProperty("os.name").lowercase()
            val home = System.getProperty("user.home")
            val base = when {
                os.contains("mac") -> File(home, "Library/Application Support")
                os.contains("win") -> File(
                    System.getenv("APPDATA") ?: "$home\\AppData\\Roaming",
                )
                else -> File(System.getenv("XDG_DATA_HOME") ?: "$home/.local/share")
            }
            return File(base, APP_DIR)
        }

        // Only the version name and debug flag are passed, so appVersionCode keeps its default of
        // 1.
        fun default(versionName: String = "1.0.0", isDebug: Boolean = false): PlatformContext =
            PlatformContext(defaultDataDir(), versionName, isDebug = isDebug)

        /**
         * 是否在 macOS 上运行。
         */
        val isMac: Boolean get() =
            System.getProperty("os.name").lowercase().contains("mac")

        /**
         * 当前 JVM 是否跑在 App Sandbox 容器里（依据 APP_SANDBOX_CONTAINER_ID 环境变量）。
         */
        val isSandboxed: Boolean get() =
            !System.getenv("APP_SANDBOX_CONTAINER_ID").isNullOrBlank()

        // This uses the same substring test as defaultDataDir, so both agree on which systems
        // count as Windows.
        val isWindows: Boolean get() =
            System.getProperty("os.name").lowercase().contains("win")
    }
}
