/*
 * The desktop update service asks the stand-in server for the release, reports it as
 * available, and downloads the installer into the cache folder.
 */
package com.pelrefen.japanese.desktop

import com.pelrefen.japanese.data.api.StandIn
import com.pelrefen.japanese.platform.DesktopUpdateService
import com.pelrefen.japanese.platform.DesktopUpdateService.State
import com.pelrefen.japanese.platform.PlatformContext
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertIs
import kotlin.test.assertTrue

/**
 * Drives DesktopUpdateService against StandIn from a check through download.
 */
class UpdateServiceTest {
    @AfterTest
    fun cleanUp() = StandIn.cleanUp()

    /**
     * Polls every 20 ms for up to 20 seconds. On timeout, check throws with the current state in
     * its message.
     */
    private fun DesktopUpdateService.awaitState(pred: (State) -> Boolean): State {
        val deadline = System.currentTimeMillis() + 20_000
        while (!pred(state.value)) {
            check(System.currentTimeMillis() < deadline) { "timed out in ${state.value}" }
            Thread.sleep(20)
        }
        return state.value
    }

    @Test
    fun movesFromCheckingToAvailableToDownloaded() {
        StandIn.ensureStarted()
        val context = PlatformContext(dataDir = Files.createTempDirectory("update-test-").toFile())
        // The test expects a release to be available when the installed version is 0.0.1.
        val updates = DesktopUpdateService(context, "0.0.1")
        updates.checkNow()
        val seen = updates.state.value
        // The check may already be done by now, so either state is accepted.
        assertTrue(seen is State.Checking || seen is State.Available, "first state: $seen")
        val available = updates.awaitState { it !is State.Checking }
        assertIs<State.Available>(available)
        assertTrue(available.info.latestVersion.isNotBlank())
        updates.download(available.info)
        val done = updates.awaitState { it !is State.Downloading }
        assertIs<State.Downloaded>(done)
        assertTrue(done.file.isFile && done.file.readText().contains("Stand-in installer"))
        // Runs only if every assertion passed.
        context.dataDir.deleteRecursively()
    }
}
