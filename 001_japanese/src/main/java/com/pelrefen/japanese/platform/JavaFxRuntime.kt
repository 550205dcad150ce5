/*
 * Starts the JavaFX toolkit at most once per process, using double-checked locking on a volatile
 * flag.
 */
package com.pelrefen.japanese.platform

import javafx.application.Platform

/**
 * JavaFX 必须在使用前 startup 一次；重复调用会抛 IllegalStateException。
 * 这里保证线程安全 + 幂等。
 */
internal object JavaFxRuntime {
    @Volatile
    private var started = false

    fun ensureStarted() {
        if (started) return
        synchronized(this) {
            if (started) return
            try {
                Platform.startup {}
            } catch (e: Throwable) {
                // 已启动过：忽略
                if (e !is IllegalStateException) throw e
            }
            // Keeps the toolkit alive after the last JavaFX window closes, so later players can
            // still use it.
            Platform.setImplicitExit(false)
            started = true
        }
    }
}
