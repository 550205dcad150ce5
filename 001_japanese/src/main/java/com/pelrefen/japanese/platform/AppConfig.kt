/*
 * Process-wide settings that can be reassigned at runtime; @Volatile makes each write visible to
 * readers on other threads.
 */
package com.pelrefen.japanese.platform

object AppConfig {
    @Volatile var adminApiUrl: String = "https://api.app.example"
    @Volatile var shadowApiUrl: String = "https://shadow.app.example"
    @Volatile var forvoApiKey: String = ""
    @Volatile var debug: Boolean = false
    @Volatile var versionName: String = "0.0.0"

    @Volatile var clientType: String = "android"

    @Volatile var distribution: String = "direct"

    /**
     * Recomputed on every read, so it follows later changes to distribution.
     */
    val isAppStore: Boolean get() = distribution == "appstore"
}
