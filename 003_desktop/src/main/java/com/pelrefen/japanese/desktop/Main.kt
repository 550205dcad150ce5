/*
 * Starts the desktop app: it reads smoke-test switches, builds a PlatformContext (a throwaway temp
 * data directory for smoke runs), enforces one instance per data directory, fills AppConfig and
 * starts the AppContainer before any UI exists. Inside `application` it keeps three shared
 * visibility flags (main window, mini study window, mini settings window) that the tray menu, menu
 * bar, global boss key and deep links all flip through showWindow and enterMini. The navigation
 * callback handed out by AppNavigation is stored in a local variable so menus, file drops and
 * smoke runs can navigate from outside the nav graph. Every user-driven exit goes through quitApp,
 * which releases the hotkey and waits briefly for the background upload.
 */
package com.pelrefen.japanese.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Surface
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.desktop.mini.GlobalHotkey
import com.pelrefen.japanese.desktop.mini.MiniSettingsWindow
import com.pelrefen.japanese.desktop.mini.MiniStudyController
import com.pelrefen.japanese.desktop.mini.MiniStudyPrefs
import com.pelrefen.japanese.desktop.mini.MiniStudyWindow
import com.pelrefen.japanese.platform.AppConfig
import com.pelrefen.japanese.platform.AppIconBadge
import com.pelrefen.japanese.platform.AppToast
import com.pelrefen.japanese.platform.DesktopPlatformServices
import com.pelrefen.japanese.platform.DesktopUpdateService
import com.pelrefen.japanese.platform.LocalPlatformContext
import com.pelrefen.japanese.platform.PlatformContext
import com.pelrefen.japanese.platform.decodeImageBitmap
import com.pelrefen.japanese.service.announcement.AnnouncementFixture
import com.pelrefen.japanese.ui.navigation.AppNavigation
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.ProvideUserFontScale
import com.pelrefen.japanese.ui.theme.PelrefenTheme

import java.nio.file.Files

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/** 桌面版下载页。 */
const val DOWNLOAD_PAGE = "https://api.app-vendor.example/static/desktop/download.html"

/** 桌面版帮助与反馈页。 */
const val SUPPORT_PAGE = "https://api.app-vendor.example/static/desktop/support.html"

/**
 * 桌面版入口：装配 [AppContainer]，托盘常驻 + 主窗口 + 摸鱼小窗。
 *
 * 窗口大小见 [initialWindowSize]。有托盘图标时关窗=缩到托盘。
 *
 * 烟测：`-Dpelrefen.smoke=window|1`（或 `PELREFEN_SMOKE=1`）、
 * `-Dpelrefen.smoke=routes`（或 `PELREFEN_SMOKE_ROUTES=1`）、`-Dpelrefen.smoke=announcement`、`-Dpelrefen.smoke=audio`。
 */
fun main(args: Array<String>) {
    // Any of the smoke switches turns off the single-instance lock, URL-scheme registration
    // and the startup update check below.
    val smokeProperty = System.getProperty("pelrefen.smoke")
    val smokeRoutes = smokeProperty == "routes" || System.getenv("PELREFEN_SMOKE_ROUTES") == "1"
    // 公告冒烟：强制注入一条本地公告。
    val smokeAnnouncement = smokeProperty == "announcement"
    // 音频冒烟：播一段测试音后报告（见 runAudioSmoke）。
    val smokeAudio = smokeProperty == "audio"
    // The "window" smoke mode can also be enabled by the value "1" or by the PELREFEN_SMOKE
    // environment variable; the other two modes also have their own entries.
    val smoke = smokeAudio || smokeProperty == "window" ||
            smokeProperty == "1" ||
            System.getenv("PELREFEN_SMOKE") == "1"

    // This must be set before the container starts.
    if (smokeAnnouncement) {
        AnnouncementFixture.forced = true
    }

    // 尽早装好深链入口。
    PendingDeepLink.installHandlers(args)

    // An explicit system property overrides the built-in version name.
    val version = System.getProperty("pelrefen.version") ?: DesktopBuildInfo.VERSION
    // Smoke runs get a fresh empty data directory each time, so they never touch real user data.
    // They also skip the onboarding screens, because both prefs flags are written before the
    // container reads them.
    val context = if (smoke || smokeRoutes || smokeAnnouncement) {
        // 烟测用独立空数据目录 + 预置 prefs：隔离真实数据，并跳过首次引导。
        val smokeDir = Files.createTempDirectory("pelrefen-smoke-").toFile()
        PlatformContext(
            dataDir = smokeDir,
            appVersionName = version,
        ).also { ctx ->
            ctx.prefs("app_prefs").edit().putBoolean("onboarding_complete", true).apply()
            ctx.prefs("settings").edit().putBoolean("setup_guide_shown", true).apply()
        }
    } else {
        PlatformContext.default(
            versionName = version,
            isDebug = System.getenv("PELREFEN_DEBUG") == "1",
        )
    }

    // 单实例：同一数据目录只允许一个实例；拿不到锁就把参数（如深链）交给已运行的实例，自己退出。
    // 烟测不抢锁。
    if (!smoke && !smokeRoutes && !smokeAnnouncement && !SingleInstance.acquire(context.dataDir, args) {
            PendingDeepLink.offer(if (it == "show") "pelrefen://home" else it)
        }) return

    // 注册 pelrefen:// 深链协议；烟测不动注册表。见 WindowsUrlScheme。
    if (!smoke && !smokeRoutes && !smokeAnnouncement) WindowsUrlScheme.registerIfNeeded(context)

    // AppConfig is filled before the AppContainer is created. The two API URLs change only when
    // their environment variables are set.
    AppConfig.versionName = version
    AppConfig.debug = context.isDebug
    val distribution = System.getProperty("pelrefen.distribution") ?: "direct"
    AppConfig.distribution = distribution
    AppConfig.clientType = context.clientType
    System.getenv("PELREFEN_ADMIN_API_URL")?.let { AppConfig.adminApiUrl = it }
    System.getenv("PELREFEN_SHADOW_API_URL")?.let { AppConfig.shadowApiUrl = it }

    // start() runs first. Then the uncaught-exception handler is installed, and crash reports
    // saved earlier are flushed on the container's application scope without blocking startup.
    val container = AppContainer(context, DesktopPlatformServices(context)).apply {
        start()
        crashReports.installUncaughtHandler()
        crashReports.flushAsync(applicationScope)
    }
    // 自托管更新：启动时后台检查一次，
    // 同时接 托盘菜单「检查更新…」/ 帮助菜单「检查更新…」 这两个显式入口。
    val updates = DesktopUpdateService(context, version).also { if (!smoke && !smokeRoutes && !smokeAnnouncement) it.checkOnStartup() }
    // 商店构建不提供「桌面版下载页」入口。
    val showDownloadPage = !updates.isStoreBuild

    // Stays null until AppNavigation hands over its navigate function through navActionsRef. Every
    // caller uses `?.invoke`, so a menu click or file drop that comes earlier does nothing.
    var navForSmoke: ((String) -> Unit)? = null

    application {
        // 主窗口是否可见；false=缩在托盘。
        val windowVisible = remember { mutableStateOf(true) }
        val windowState = rememberWindowState(size = initialWindowSize())
        val trayState = rememberTrayState()
        // A missing or undecodable resource gives null. A null trayIcon means there is no tray,
        // and closing the window then exits the app.
        val appIcon = remember { loadIcon("icons/app.png") }
        // No system tray (e.g. a bare X server): no tray icon, so closing the window quits.
        val trayIcon = remember { if (isTraySupported) loadIcon("icons/tray.png") else null }
        // 今日待学数（与应用图标角标同源），显示在托盘菜单里。
        val todayRemaining by AppIconBadge.count.collectAsState()

        // 摸鱼模式（见 desktop.mini）：小窗背词，老板键切换。
        val miniPrefs = remember { MiniStudyPrefs(context.prefs("mini_study")) }
        val miniController = remember { MiniStudyController(container, context) }
        val hotkey = remember { GlobalHotkey() }
        val miniVisible = remember { mutableStateOf(false) }
        val miniSettingsVisible = remember { mutableStateOf(false) }
        // 全局快捷键是否注册成功，供设置窗提示。
        val hotkeyOk = remember { mutableStateOf(true) }

        // 老板键：小窗和主窗口都没露面时唤出小窗；否则小窗、主窗口、设置窗一起收起。
        val bossKey: () -> Unit = remember {
            {
                // Example: the main window is hidden in the tray and the mini window is closed, so
                // pressing the key opens the mini window. If either window is showing, one press
                // hides all three windows.
                if (!miniVisible.value && !windowVisible.value) {
                    miniVisible.value = true
                } else {
                    miniVisible.value = false
                    windowVisible.value = false
                    miniSettingsVisible.value = false
                }
            }
        }
        // The hotkey listener is registered once per key stroke, so it calls through this updated
        // state and always runs the latest bossKey lambda.
        val bossKeyLatest by rememberUpdatedState(bossKey)
        // Keyed on the configured hotkey. When the user rebinds it, the old registration is
        // disposed and the new stroke is registered. The Boolean result drives the warning in the
        // settings window.
        DisposableEffect(miniPrefs.hotkey) {
            hotkeyOk.value = hotkey.register(miniPrefs.hotkey.stroke) { bossKeyLatest() }
            HotkeyDisposable(hotkey)
        }

        // 只剩摸鱼小窗时藏起 Dock 图标（见 dockHiddenUpdate）。
        LaunchedEffect(miniVisible.value, windowVisible.value) { dockHiddenUpdate(miniVisible, windowVisible) }
        // 首次启动后提示一次摸鱼模式入口（见 miniIntroTip）。
        LaunchedEffect(Unit) { if (!smoke && !smokeRoutes && !smokeAnnouncement) miniIntroTip(miniPrefs) }

        // 摸鱼小窗（见 MiniStudyWindow）。
        MiniStudyWindow(
            visible = miniVisible.value,
            controller = miniController,
            prefs = miniPrefs,
            onHide = { miniVisible.value = false },
            onOpenMain = {
                showWindow(windowState, windowVisible, miniVisible)
            },
            onOpenSettings = { miniSettingsVisible.value = true },
        )
        // 摸鱼模式设置窗。
        MiniSettingsWindow(
            visible = miniSettingsVisible.value,
            prefs = miniPrefs,
            hotkeyRegistered = hotkeyOk.value,
            onClose = { miniSettingsVisible.value = false },
            onOpenMain = {
                miniSettingsVisible.value = false
                showWindow(windowState, windowVisible, miniVisible)
            },
            icon = appIcon,
        )

        // 待处理的深链（见 PendingDeepLink）。
        val pendingDeepLinkState = PendingDeepLink.uri.collectAsState()
        val pendingDeepLink by pendingDeepLinkState
        // 深链到达时把主窗口拉回来。
        LaunchedEffect(pendingDeepLink) {
            // A newly arrived link brings the main window back. The link itself is handled by
            // AppNavigation.
            showWindowOnDeepLink(pendingDeepLinkState, windowState, windowVisible, miniVisible)
        }
        // 应用内提醒经托盘通知发出。
        LaunchedEffect(Unit) {
            // Each container notification becomes a system tray notification. Without a tray icon
            // the Tray is never composed, so these notifications are not shown.
            sinkTrayNotifications(container, trayState)
        }

        // 有托盘图标时常驻托盘：关窗缩到托盘，从托盘菜单「退出」。
        if (trayIcon != null) {
            Tray(
                icon = trayIcon,
                state = trayState,
                tooltip = "银妆日语",
                onAction = { showWindow(windowState, windowVisible, miniVisible) },
            ) {
                // The menu labels are recomposed from the visibility flags, so each item shows
                // what clicking it will do.
                val windowLabel = if (windowVisible.value) "回到银妆日语" else "打开银妆日语"
                Item(windowLabel) { showWindow(windowState, windowVisible, miniVisible) }
                Item(
                    if (miniVisible.value) "收起摸鱼小窗" else
                        "摸鱼模式（${miniPrefs.hotkey.label}）"
                ) {
                    // Works as a toggle: it closes the mini window if it is open, otherwise it
                    // shows the mini window and hides the main window.
                    if (miniVisible.value) miniVisible.value = false else enterMini(miniVisible, windowVisible)
                }
                // 仅作展示，不可点。
                Item(
                    if (todayRemaining > 0) "今天还剩 $todayRemaining 个要学" else "今天该学的都学完了",
                    enabled = false,
                ) {}
                Separator()
                Item("检查更新…") {
                    showWindow(windowState, windowVisible, miniVisible)
                    // The main window is shown first, so the result or dialog of the update check
                    // has a visible window to appear in.
                    updates.checkNow()
                }
                Item("退出") {
                    quitApp(hotkey, container, this@application)
                }
            }
        }

        // When there is a tray, a close request only hides the window. container.onBackground()
        // runs on every close request, so a close counts as going to the background.
        Window(
            onCloseRequest = {
                // 关窗先按退后台处理；有托盘就缩过去，没有就直接退出。
                // (quitApp itself runs onBackground and waits for its upload.)
                if (trayIcon != null) {
                    container.onBackground()
                    windowVisible.value = false
                } else quitApp(hotkey, container, this@application)
            },
            state = windowState,
            visible = windowVisible.value,
            title = "银妆日语",
            icon = appIcon,
        ) {
            // Brings the main window above other windows once, when its content is first composed.
            LaunchedEffect(Unit) {
                // 最小尺寸 + 登记主窗口（任务栏角标用），见 setUpMainWindow。
                setUpMainWindow(this@Window)
                window.toFront()
            }
            // 窗口可见性同步给 AppContainer（桌面版没有 Activity 生命周期）。
            LaunchedEffect(windowVisible.value) {
                // Only the switch to visible is forwarded. Going to the background is signalled by
                // onCloseRequest and quitApp instead.
                handleWindowVisibility(container, windowVisible)
            }
            MenuBar {
                Menu("学习", mnemonic = 'S') {
                    // Cmd+H on macOS, Ctrl+H elsewhere.
                    val mod = if (PlatformContext.isMac) KeyShortcut(Key.H, meta = true) else KeyShortcut(Key.H, ctrl = true)
                    // 回到首页：借用 AppNavigation 交出的导航回调。
                    Item("回到首页", shortcut = mod) { navForSmoke?.invoke("home") }
                    Separator()
                    Item("摸鱼模式：小窗背词（老板键 ${miniPrefs.hotkey.label}）") {
                        enterMini(miniVisible, windowVisible)
                    }
                    Item("摸鱼模式设置…") { miniSettingsVisible.value = true }
                }
                Menu("帮助", mnemonic = 'H') {
                    Item("检查更新…") { updates.checkNow() }
                    // 商店构建不显示下载页入口。
                    if (showDownloadPage) Item("桌面版下载页") { container.actions.openUrl(DOWNLOAD_PAGE) }
                    Item("帮助与反馈") { container.actions.openUrl(SUPPORT_PAGE) }
                    Separator()
                    Item("关于银妆日语 $version", enabled = false) {}
                    Item("开源组件：KanjiVG (CC BY-SA 3.0) · jkeymaster (LGPL-3.0) · Kuromoji (Apache-2.0)", enabled = false) {}
                    Item("汉字读音：KANJIDIC2 (© EDRDG, CC BY-SA 4.0) · JmdictFurigana (Doublevil, CC BY-SA 4.0)", enabled = false) {}
                }
            }

            // Provides the platform context to the UI tree. The theme and the user font scale wrap
            // every screen, including drop-import navigation.
            CompositionLocalProvider(LocalPlatformContext provides context) {
                PelrefenTheme {
                    ProvideUserFontScale {
                        Surface(modifier = Modifier.fillMaxSize()) {
                            // 文件拖进窗口即导入，导入后跳到对应词表。
                            DesktopImportDropHost(
                                container = container,
                                onOpenList = { navForSmoke?.invoke(Screen.WordListDetail.createRoute(it)) },
                            ) {
                            Box(Modifier.fillMaxSize()) {
                                AppNavigation(
                                    deepLinkUri = pendingDeepLink,
                                    onDeepLinkHandled = { PendingDeepLink.uri.value = null },
                                    navActionsRef = { navForSmoke = it },
                                )
                                // Declared after AppNavigation inside the Box, so toasts are drawn
                                // over the screens.
                                ToastHost(modifier = Modifier.align(Alignment.BottomCenter))
                                // 更新弹窗；需要退出时走统一的退出流程。
                                UpdateDialog(updates) { quitApp(hotkey, container, this@application) }
                            }
                            }
                        }
                    }
                }
            }

            if (smokeRoutes) {
                LaunchedEffect(Unit) {
                    // Polls every 100 ms until AppNavigation has handed over its callback. It then
                    // walks every smoke route and exits (see runRouteSmoke).
                    while (navForSmoke == null) delay(100)
                    runRouteSmoke({ navForSmoke }, this@application)
                }
            }

            if (smokeAnnouncement) {
                LaunchedEffect(Unit) {
                    while (navForSmoke == null) delay(100)
                    runAnnouncementSmoke({ navForSmoke }, this@application)
                }
            }

            // 烟测：窗口起来后收尾并退出。
            if (smokeAudio) {
                LaunchedEffect(Unit) { runAudioSmoke(context, container, this@application) }
            } else if (smoke) {
                LaunchedEffect(Unit) {
                    // onBackground() may return a job. Waiting for it lets the background work
                    // finish before the data directory is printed and the app exits.
                    container.onBackground()?.join()
                    println("smoke ok: ${context.dataDir}")
                    this@application.exitApplication()
                }
            }
        }
    }
}

/**
 * The `return null` exits loadIcon directly, because runCatching is inline. Any read or decode
 * exception also ends as null through getOrNull.
 */
private fun loadIcon(path: String): BitmapPainter? = runCatching {
    val input = Thread.currentThread().contextClassLoader
        ?.getResourceAsStream(path)
        ?: return null
    val bytes = input.use { it.readBytes() }
    decodeImageBitmap(bytes)?.let(::BitmapPainter)
}.getOrNull()

/** 桌面 toast：用 SnackbarHost 显示 AppToast 的消息。 */
@Composable
private fun ToastHost(modifier: Modifier = Modifier) {
    val host = remember { SnackbarHostState() }
    LaunchedEffect(Unit) {
        // showSnackbar suspends until the snackbar is dismissed, so messages are shown one at a
        // time in arrival order, not replacing each other.
        AppToast.messages.collect { msg ->
            host.showSnackbar(message = msg)
        }
    }
    SnackbarHost(host, modifier = modifier.padding(bottom = 24.dp)) { data -> Snackbar(snackbarData = data) }
}

/**
 * 初始窗口大小。默认 1180×780dp。
 *
 * 可用 `PELREFEN_WINDOW_SIZE=900x620` 覆盖（WxH，宽至少 400、高至少 300）；非法值回落默认。
 */
private fun initialWindowSize(): DpSize {
    // Example: "1024X768" is lowercased and split into 1024 and 768 dp. "300x620" fails the width
    // minimum, and "900" has no height, so both give 1180×780.
    val raw = System.getenv("PELREFEN_WINDOW_SIZE") ?: return DpSize(1180.dp, 780.dp)
    val parts = raw.lowercase().split('x')
    val w = parts.getOrNull(0)?.trim()?.toIntOrNull()
    val h = parts.getOrNull(1)?.trim()?.toIntOrNull()
    return if (w != null && h != null && w >= 400 && h >= 300) DpSize(w.dp, h.dp) else DpSize(1180.dp, 780.dp)
}

/** 主窗口回到用户视野：显示 + 取消最小化；摸鱼小窗收起。 */
internal fun showWindow(
    windowState: WindowState,
    windowVisible: MutableState<Boolean>,
    miniVisible: MutableState<Boolean>,
) {
    windowVisible.value = true
    // Setting visible alone would leave a minimized window in the taskbar, so minimization is
    // cleared as well.
    windowState.isMinimized = false
    // Hides the mini window, so the two study surfaces are never shown together through this path.
    miniVisible.value = false
}

/** 进入摸鱼：显示小窗、收起主窗口。 */
private fun enterMini(
    miniVisible: MutableState<Boolean>,
    windowVisible: MutableState<Boolean>,
) {
    miniVisible.value = true
    windowVisible.value = false
}

/**
 * 一切退出路径的共同收口：先拆全局快捷键，再等退后台的上传（上限 3s，超时也照样退出）。
 */
private fun quitApp(hotkey: GlobalHotkey, container: AppContainer, application: ApplicationScope) {
    // The global hotkey is released before any blocking, so the key stays free even if the upload
    // wait runs long.
    hotkey.dispose()
    val upload = container.onBackground()
    // This blocks the calling thread, the UI thread when called from a menu, for at most 3000 ms.
    // withTimeoutOrNull gives null on timeout, and exit goes ahead either way. A null job means
    // there is nothing to wait for.
    runBlocking {
        withTimeoutOrNull(3_000) { joinUploadOnQuit(upload) }
        Unit
    }
    application.exitApplication()
}
