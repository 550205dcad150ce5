/*
 * Configures a desktop floating window so it can be hidden from screen capture. On Windows it also
 * drops the window from alt-tab and the taskbar. On macOS it floats above normal windows on every
 * Space, and the app can optionally be removed from the Dock. The public object chooses a platform
 * through PlatformContext and wraps each native call in runCatching, so failures are only logged.
 * On macOS, every Objective-C message is queued in a shared FIFO and run on the main dispatch
 * queue; on Windows, user32 is called directly on the calling thread.
 */
package com.pelrefen.japanese.desktop.mini

import androidx.compose.ui.awt.ComposeWindow
import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary
import com.pelrefen.japanese.platform.AppLog
import com.pelrefen.japanese.platform.PlatformContext
import java.awt.Window
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * 仅桌面。把悬浮面板设成：
 *   - 截屏 / 录屏不可见（hideFromCapture 为 true 时）
 *   - Win 还把悬浮窗没入 alt-tab / 任务栏
 *   - mac 浮层「有焦点也悬浮（floating）」+ 切桌面带上（canJoinAllSpaces），不用 always-on-top
 *
 * mac 优先用 window.windowHandle 作 NSWindow*；为 0 时按标题查找 NSWindow。
 */
object StealthWindow {

    fun apply(
        window: ComposeWindow,
        title: String,
        hideFromCapture: Boolean,
    ) {
        // Only one branch runs, and on any other OS the call does nothing. On macOS this
        // runCatching only covers loading libraries and queueing the work; errors inside the
        // queued block are logged later by drain.
        if (PlatformContext.isMac) runCatching { Mac.apply(window.windowHandle, title, hideFromCapture) }
            .onFailure { AppLog.w("Stealth", "mac apply: ${it.message}") }
        else if (PlatformContext.isWindows) runCatching { Win.apply(window, hideFromCapture) }
            .onFailure { AppLog.w("Stealth", "win apply: ${it.message}") }
    }

    /**
     * 把应用从 Dock 藏起来（NSApplication.activationPolicy = .accessory）；hidden = false 时恢复 .regular。
     * 仅 mac 生效。
     */
    fun setDockHidden(hidden: Boolean) {
        if (!PlatformContext.isMac) return
        // Hidden maps to policy 1 and shown to 0. The change is queued to the main thread, so it
        // may not have taken effect when this returns.
        runCatching { Mac.setActivationPolicy(if (hidden) 1L else 0L) }
            .onFailure { AppLog.w("Stealth", "dock: ${it.message}") }
    }

    private object Mac {
        /** objc 运行时 + GCD：必须主线程改窗口；从 Compose/协程线程来的调用统一派到 dispatch 主队列。 */
        private interface ObjC : Library {
            /**
             * A null result means the class is not registered; cls turns that into an error.
             */
            fun objc_getClass(name: String): Pointer?
            fun sel_registerName(name: String): Pointer
            /**
             * The one-argument overload passes a Long, which is used here for both integer and
             * boolean parameters.
             */
            fun objc_msgSend(receiver: Pointer, selector: Pointer): Pointer?
            fun objc_msgSend(receiver: Pointer, selector: Pointer, arg: Long): Pointer?
        }

        private fun interface GcdWork : Callback {
            fun invoke(context: Pointer?)
        }

        private interface Gcd : Library {
            fun dispatch_async_f(queue: Pointer, context: Pointer?, work: GcdWork)
        }

        /**
         * These libraries load lazily on first use, so non-mac systems never touch them.
         */
        private val objc: ObjC by lazy { Native.load("objc", ObjC::class.java) }
        private val gcd: Gcd by lazy { Native.load("System", Gcd::class.java) }
        private val mainQueue: Pointer by lazy {
            // The address of the exported _dispatch_main_q symbol is itself the main queue object
            // that dispatch_async_f expects.
            NativeLibrary.getInstance("System").getGlobalVariableAddress("_dispatch_main_q")
        }

        /** FIFO：按入队顺序在主线程执行的任务。 */
        private val pending = ConcurrentLinkedQueue<() -> Unit>()
        /**
         * Kept in a field so the native callback stays referenced while GCD may still call it.
         * Each run empties the whole queue, so a later dispatch can find nothing left to do.
         */
        private val drain = GcdWork {
            while (true) {
                val job = pending.poll() ?: break
                runCatching { job() }.onFailure { AppLog.w("Stealth", "main-thread job: ${it.message}") }
            }
        }

        /**
         * The block is enqueued before dispatching, so the drain that this call schedules is
         * guaranteed to see it. Jobs run in the order they were added.
         */
        fun onMain(block: () -> Unit) {
            pending.add(block)
            gcd.dispatch_async_f(mainQueue, null, drain)
        }

        private fun sel(name: String): Pointer = objc.sel_registerName(name)
        private fun cls(name: String): Pointer = objc.objc_getClass(name)
            ?: error("no class $name")
        private fun nsApp(): Pointer = objc.objc_msgSend(cls("NSApplication"), sel("sharedApplication"))
            ?: error("no NSApp")

        /** policy: 0 = .regular（Dock + 菜单栏），1 = .accessory（都隐藏）。 */
        fun setActivationPolicy(policy: Long) = onMain { objc.objc_msgSend(nsApp(), sel("setActivationPolicy:"), policy) }

        /**
         * Walks NSApp.windows and returns the first window whose UTF-8 title equals title exactly.
         * Any nil reply skips that window or ends the search with null.
         */
        private fun findWindow(title: String): Pointer? {
            val app = nsApp()
            val windows = objc.objc_msgSend(app, sel("windows")) ?: return null
            val count = objc.objc_msgSend(windows, sel("count")) ?: return null
            // count is an NSUInteger returned in a pointer-sized register, so it is read back as a
            // Long.
            val n = Pointer.nativeValue(count)
            for (i in 0 until n) {
                val w = objc.objc_msgSend(windows, sel("objectAtIndex:"), i) ?: continue
                val t = objc.objc_msgSend(w, sel("title")) ?: continue
                val utf8 = objc.objc_msgSend(t, sel("UTF8String")) ?: continue
                if (utf8.getString(0, "UTF-8") == title) return w
            }
            return null
        }

        /**
         * The whole body runs later on the main thread; the title search happens only when handle
         * is 0.
         */
        fun apply(handle: Long, title: String, hideFromCapture: Boolean) = onMain {
            // handle 非 0 时直接当 NSWindow* 用，否则按标题查找。
            val w = if (handle != 0L) Pointer(handle) else findWindow(title)
            if (w == null) {
                AppLog.w("Stealth", "NSWindow「$title」没找到")
                return@onMain
            }
            // NSWindowSharingType: .none(0) 截屏录屏都看不到 / .readOnly(1) 能看能录。
            objc.objc_msgSend(w, sel("setSharingType:"), if (hideFromCapture) 0L else 1L)
            // CanJoinAllSpaces(1) | Stationary(16) | FullScreenAuxiliary(256)：所有 Space、含别 app 全屏之上。
            objc.objc_msgSend(w, sel("setCollectionBehavior:"), 1L or 16L or 256L)
            // 失焦不隐藏。
            objc.objc_msgSend(w, sel("setHidesOnDeactivate:"), 0L)
            // 悬浮层级 = floating（NSFloatingWindowLevel = 3）：有焦点也浮在普通窗口之上。
            objc.objc_msgSend(w, sel("setLevel:"), 3L)
        }
    }

    private object Win {
        /** user32 直调。 */
        private interface User32 : StdCallLibrary {
            fun SetWindowDisplayAffinity(hwnd: Pointer, affinity: Int): Boolean
            fun GetWindowLongPtrW(hwnd: Pointer, index: Int): Pointer?
            fun SetWindowLongPtrW(hwnd: Pointer, index: Int, value: Pointer): Pointer?
            fun SetWindowPos(
                hwnd: Pointer, after: Pointer?, x: Int, y: Int, cx: Int, cy: Int, flags: Int,
            ): Boolean
        }

        private val user32 by lazy { Native.load("user32", User32::class.java) }
        private const val GWL_EXSTYLE = -20
        private const val WS_EX_APPWINDOW = 0x0004_0000L
        private const val WS_EX_TOOLWINDOW = 0x0000_0080L
        private const val WDA_MONITOR = 0x00000001
        private const val WDA_EXCLUDEFROMCAPTURE = 0x00000011
        private const val SWP_NOMOVE = 0x0002
        private const val SWP_NOSIZE = 0x0001
        private const val SWP_NOZORDER = 0x0004
        private const val SWP_FRAMECHANGED = 0x0020

        /**
         * Unlike the mac path, this runs synchronously on the caller's thread.
         */
        fun apply(window: Window, hideFromCapture: Boolean) {
            val hwnd = Native.getWindowPointer(window)
            if (hwnd == null) { AppLog.w("Stealth", "no HWND"); return }
            if (hideFromCapture) {
                // 优先 WDA_EXCLUDEFROMCAPTURE；失败则降级 WDA_MONITOR，两者都失败才记日志（带首次的 GetLastError）。
                if (!user32.SetWindowDisplayAffinity(hwnd, WDA_EXCLUDEFROMCAPTURE)) {
                    // The error is read immediately, before the second call can overwrite it.
                    val err = Native.getLastError()
                    if (!user32.SetWindowDisplayAffinity(hwnd, WDA_MONITOR))
                        AppLog.w("Stealth", "SetWindowDisplayAffinity failed, err=$err")
                }
            } else {
                // Affinity 0 clears any earlier exclusion; the return value is ignored.
                user32.SetWindowDisplayAffinity(hwnd, 0) // WDA_NONE
            }
            // 没入 alt-tab / 任务栏：加 TOOLWINDOW、去掉 APPWINDOW。
            // SetWindowPos 只在真的改了样式时才刷框。
            val ex = Pointer.nativeValue(user32.GetWindowLongPtrW(hwnd, GWL_EXSTYLE))
            // Example: ex 0x40100 becomes 0x40180 after adding TOOLWINDOW, then 0x00180 after
            // clearing APPWINDOW.
            val newEx = (ex or WS_EX_TOOLWINDOW) and WS_EX_APPWINDOW.inv()
            if (newEx != ex) {
                user32.SetWindowLongPtrW(hwnd, GWL_EXSTYLE, Pointer(newEx))
                // SWP_FRAMECHANGED makes Windows re-read the new style without moving, resizing or
                // reordering the window.
                user32.SetWindowPos(hwnd, null, 0, 0, 0, 0, SWP_NOMOVE or SWP_NOSIZE or SWP_NOZORDER or SWP_FRAMECHANGED)
            }
        }
    }
}
