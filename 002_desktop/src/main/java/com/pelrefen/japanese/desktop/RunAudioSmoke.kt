/*
 * Runs one audio playback check, waits, prints a single SMOKE_OK summary line and exits the
 * application.
 */
package com.pelrefen.japanese.desktop

import androidx.compose.ui.window.ApplicationScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.AppConfig
import com.pelrefen.japanese.platform.PlatformContext
import kotlinx.coroutines.delay

/** Smoke probe: plays audio, then reports data dir, audio result, distribution and store service class. */
internal suspend fun runAudioSmoke(
    context: PlatformContext,
    container: AppContainer,
    appScope: ApplicationScope,
) {
    // On failure the exception message, or "fail" when it has none, fills the audio field, so a
    // playback error never stops the report.
    val audioOk = runCatching { AudioSmoke.play(context) }.getOrElse { e -> e.message ?: "fail" }
    delay(3_000)
    println(
        "SMOKE_OK dataDir=" + context.dataDir + " audio=" + audioOk +
            " distribution=" + AppConfig.distribution + " store=" + container.storeService::class.simpleName,
    )
    appScope.exitApplication()
}
