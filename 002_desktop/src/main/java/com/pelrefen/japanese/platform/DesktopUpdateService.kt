/*
 * Self-update for the desktop build. A check asks the admin server for this platform's latest
 * release (the same record AppUpdateChecker reads) and moves state from Checking to Available,
 * UpToDate or Failed. The startup check is quiet: it only ever ends in Available, and it honours a
 * skipped version and a "later" given today. download streams the installer into the cache folder
 * with progress, and install hands the file to the OS. UpdateDialog renders every state.
 */
package com.pelrefen.japanese.platform

import com.google.gson.Gson
import com.pelrefen.japanese.service.AppUpdateChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.TimeUnit

/** 桌面版自托管更新：检查 → 下载 → 安装。 */
class DesktopUpdateService(private val context: PlatformContext, private val version: String) {

    /**
     * The lifecycle of one update. check starts only from Idle, UpToDate or Failed. Downloading
     * carries the Info so that each progress tick can rebuild it. Downloaded carries only the
     * finished file, which is what install takes.
     */
    sealed class State {
        object Idle : State()
        object Checking : State()
        data class Available(val info: AppUpdateChecker.Info) : State()
        /** [progress] 0–1。 */
        data class Downloading(val info: AppUpdateChecker.Info, val progress: Float) : State()
        data class Downloaded(val file: File) : State()
        data class Failed(val message: String) : State()
        object UpToDate : State()
    }

    /**
     * Written both from IO coroutines and from the UI-called methods (snooze, skip,
     * cancelDownload, dismiss); callers see only the read-only state.
     */
    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /** 商店构建（Mac App Store）不下载安装包，交给商店更新。 */
    val isStoreBuild: Boolean get() = AppConfig.isAppStore

    /**
     * Holds the skipped version and the day of the last "later". skip and snooze write them, and
     * only the quiet check reads them.
     */
    private val prefs = context.prefs("desktop_update")
    /**
     * The SupervisorJob keeps one failed check or download from cancelling the scope for later
     * ones. IO is needed because both execute() and the stream reads block.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gson = Gson()
    /**
     * OkHttp's read timeout applies to each socket read, not to the whole body, so a long download
     * continues as long as bytes keep arriving.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * The most recently launched check or download; cancelDownload cancels whichever it is.
     */
    private var job: Job? = null

    /** 启动时静默检查：只在有可提示的新版时弹窗，失败与已是最新都不打扰。 */
    fun checkOnStartup() = check(quiet = true)

    /** 菜单「检查更新…」：结果一律反馈。 */
    fun checkNow() = check(quiet = false)

    private fun check(quiet: Boolean) {
        // A check never interrupts a download or a dialog the user is looking at.
        if (_state.value !is State.Idle && _state.value !is State.UpToDate && _state.value !is State.Failed) return
        // A quiet check never shows Checking, so at startup the state stays Idle unless the check
        // ends in Available.
        if (!quiet) _state.value = State.Checking
        job = scope.launch {
            // Network errors, a non-2xx status (error() in fetch) and malformed JSON all land
            // here; a quiet check only logs them.
            val info = runCatching { fetch() }.getOrElse { e ->
                AppLog.w(TAG, "检查更新失败：${e.message}")
                if (!quiet) _state.value = State.Failed("检查更新失败，请稍后再试")
                return@launch
            }
            // For example, download.version "1.4.2" with latestVersion "1.4.0" resolves to
            // "1.4.2". A null Info (empty body) or two blank versions count as up to date.
            val latest = info?.let { resolvedVersion(it) }
            if (info == null || latest == null || !AppUpdateChecker.isNewer(latest, version)) {
                if (!quiet) _state.value = State.UpToDate
                return@launch
            }
            // The Available state carries the resolved version, so later steps see the same number
            // that was compared.
            val resolved = info.copy(latestVersion = latest)
            val now = System.currentTimeMillis()
            // Both values are null until skip or snooze has stored something.
            val promptState = AppUpdateChecker.PromptState(
                skippedVersion = prefs.getString(KEY_SKIPPED, null),
                lastPromptDay = prefs.getString(KEY_LAST_PROMPT_DAY, null),
            )
            // The quiet check keeps to the skip and "later today" rules unless the update is forced.
            if (!quiet || resolved.forceUpdate ||
                AppUpdateChecker.shouldPrompt(latest, AppUpdateChecker.dayKey(now), now, promptState)
            ) {
                // This is the only state a quiet check ever writes.
                _state.value = State.Available(resolved)
            }
        }
    }

    /** GET /api/app/desktop/release?platform=…&version=… */
    private fun fetch(): AppUpdateChecker.Info? {
        // trimEnd('/') stops a configured base ending in '/' from producing "//api".
        val url = "${AppConfig.adminApiUrl.trimEnd('/')}/api/app/desktop/release" +
            "?platform=$platformName&version=$version"
        val req = Request.Builder().url(url).header("X-Client-Type", context.clientType).build()
        // use closes the response on every path, including the error() throw.
        return http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            // Gson returns null for an empty string, so a missing body becomes a null Info rather
            // than an exception.
            gson.fromJson(resp.body?.string().orEmpty(), AppUpdateChecker.Info::class.java)
        }
    }

    /** download.version 优先，空时退回 latest_version；都为空返 null。 */
    private fun resolvedVersion(info: AppUpdateChecker.Info): String? =
        info.download?.version?.takeIf { it.isNotBlank() } ?: info.latestVersion.takeIf { it.isNotBlank() }

    /** 稍后：今天不再提示。 */
    fun snooze() {
        // Stores today's dayKey, which is passed to shouldPrompt as lastPromptDay on the next
        // quiet check.
        prefs.edit().putString(KEY_LAST_PROMPT_DAY, AppUpdateChecker.dayKey(System.currentTimeMillis())).apply()
        _state.value = State.Idle
    }

    /** 跳过这一版，更新的版本出来才再提示。 */
    fun skip(version: String) {
        // The parameter shadows the class property of the same name: this stores the offered
        // version, not the running one.
        prefs.edit().putString(KEY_SKIPPED, version).apply()
        _state.value = State.Idle
    }

    /**
     * A missing or blank URL fails at once without launching a coroutine.
     */
    fun download(info: AppUpdateChecker.Info) {
        val url = info.download?.url?.takeIf { it.isNotBlank() } ?: run {
            _state.value = State.Failed("没有找到安装包地址")
            return
        }
        // Set before the launch, so that cancelDownload and onFailure can tell a running download
        // from a cancelled one.
        _state.value = State.Downloading(info, 0f)
        job = scope.launch {
            val dir = File(context.cacheDir, "updates").apply { mkdirs() }
            // Takes the last path segment without its query, so a URL ending
            // "/App-1.4.2.dmg?sig=x" gives "App-1.4.2.dmg". A URL ending in '/' gives "update-"
            // plus the latestVersion.
            val name = url.substringAfterLast('/').substringBefore('?').ifBlank { "update-${info.latestVersion}" }
            val target = File(dir, name)
            // Bytes go to the .part file and are renamed only at the end, so target exists only
            // once it is complete.
            val part = File(dir, "$name.part")
            runCatching {
                http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    if (!resp.isSuccessful) error("HTTP ${resp.code}")
                    val body = resp.body ?: error("empty body")
                    // The declared size is the fallback when the server sends no length.
                    val total = body.contentLength().takeIf { it > 0 } ?: (info.download?.size ?: 0L)
                    body.byteStream().use { input ->
                        part.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            var done = 0L
                            while (true) {
                                // Lets cancelDownload stop the loop between chunks. The
                                // CancellationException reaches onFailure, which deletes the .part
                                // file.
                                ensureActive()
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                done += n
                                if (total > 0) {
                                    // Writes only while the state is still Downloading, so a
                                    // cancel's Idle is never overwritten. For example, 32 MiB done
                                    // of 64 MiB gives 0.5.
                                    _state.update {
                                        if (it is State.Downloading) {
                                            State.Downloading(info, (done.toFloat() / total).coerceIn(0f, 1f))
                                        } else {
                                            it
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // An existing file of the same name is removed first, because File.renameTo can
                // fail when the target exists on some platforms.
                target.delete()
                if (!part.renameTo(target)) error("无法保存安装包")
                _state.value = State.Downloaded(target)
            }.onFailure { e ->
                part.delete()
                // A cancel has already moved the state to Idle; only real failures are reported.
                if (_state.value is State.Downloading) {
                    AppLog.w(TAG, "下载更新失败：${e.message}")
                    _state.value = State.Failed("下载失败，请稍后再试")
                }
            }
        }
    }

    /**
     * Idle is set before the cancel, so onFailure finds no Downloading state and reports nothing.
     */
    fun cancelDownload() {
        _state.value = State.Idle
        job?.cancel()
    }

    /**
     * 交给系统打开安装包（mac 挂载 dmg / Windows 运行安装程序）。
     * 返回 true 表示安装程序已启动、应用应退出。
     */
    fun install(file: File): Boolean {
        val cmd = when {
            PlatformContext.isMac -> listOf("open", file.absolutePath)
            // .msi packages go through msiexec /i. Any other file is started directly as the
            // installer.
            PlatformContext.isWindows -> if (file.extension.lowercase() == "msi") {
                listOf("msiexec", "/i", file.absolutePath)
            } else {
                listOf(file.absolutePath)
            }
            else -> listOf("xdg-open", file.absolutePath)
        }
        // start() returns as soon as the process has launched and does not wait for it. So true
        // means "started", not "installed".
        return runCatching { ProcessBuilder(cmd).start(); true }.getOrElse { e ->
            AppLog.w(TAG, "启动安装程序失败：${e.message}")
            AppToast.show("无法打开安装包：${file.absolutePath}")
            false
        }
    }

    fun dismiss() {
        _state.value = State.Idle
    }

    /**
     * Sent as the platform query parameter in fetch.
     */
    private val platformName: String
        get() = when {
            PlatformContext.isMac -> "macos"
            PlatformContext.isWindows -> "windows"
            else -> "linux"
        }

    private companion object {
        const val TAG = "DesktopUpdate"
        const val KEY_SKIPPED = "skipped_version"
        const val KEY_LAST_PROMPT_DAY = "last_prompt_day"
    }
}
