/*
 * Drives ListenPlayerViewModel on the main dispatcher against SilentEngine, whose seek only
 * records the position, so a test can read where the model moved playback. One engine and one
 * AppContainer on a temporary data folder live in the companion object and are shared by all three
 * tests. Each test gets its own view model from loaded(), which waits until the load state is
 * Ready before any assertion. Subtitles come from a fixed list through the subtitleLoader lambda.
 * Resume offers are seeded with ListenProgressStore.save before loading, under article ids that
 * differ per test, so progress saved in one test is not read by another.
 */
package com.pelrefen.japanese.ui.listen

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.api.StandIn
import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.listen.ListenItemKey
import com.pelrefen.japanese.data.listen.ListenProgressStore
import com.pelrefen.japanese.data.listen.TimedLine
import com.pelrefen.japanese.platform.AudioMeta
import com.pelrefen.japanese.platform.AudioPlayerEngine
import com.pelrefen.japanese.platform.DesktopPlatformServices
import com.pelrefen.japanese.platform.PlatformContext
import com.pelrefen.japanese.platform.PlatformServices
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** The player against a silent engine (no sound device in tests): subtitle sync and the resume offer. */
class ListenPlayerViewModelTest {

    /** Plays nothing; only keeps the position that the player asks for. */
    private class SilentEngine : AudioPlayerEngine {
        override val isPlaying = MutableStateFlow(false)
        override val isBuffering = MutableStateFlow(false)
        override val positionSec = MutableStateFlow(0.0)
        override val durationSec = MutableStateFlow(0.0)
        override val failure = MutableStateFlow<String?>(null)
        override var onEnded: (() -> Unit)? = null
        override var currentUrl: String? = null
        /**
         * Loading resets the position to 0 and reports a fixed 60-second duration, so a saved
         * position of 30 lies inside the track.
         */
        override fun load(url: String, meta: AudioMeta?) { currentUrl = url; positionSec.value = 0.0; durationSec.value = 60.0 }
        override fun play() { isPlaying.value = true }
        override fun pause() { isPlaying.value = false }
        /**
         * seekTo is the only call that moves positionSec, so positionSec.value after a call shows
         * exactly where the view model sought.
         */
        override fun seekTo(seconds: Double) { positionSec.value = seconds }
        override fun setSpeed(speed: Float) {}
        override fun stop() { isPlaying.value = false }
        override fun release() {}
    }

    companion object {
        private lateinit var app: AppContainer
        /**
         * createAudioPlayer returns this same instance on every call, so the tests can read the
         * position of whatever player the view model obtained.
         */
        private val engine = SilentEngine()

        @JvmStatic @BeforeAll
        fun start() {
            StandIn.ensureStarted()
            val context = PlatformContext(dataDir = Files.createTempDirectory("listen-test-").toFile())
            // Delegates every PlatformServices member to DesktopPlatformServices except
            // createAudioPlayer, which returns the silent engine whatever the background flag.
            val platform = object : PlatformServices by DesktopPlatformServices(context) {
                override fun createAudioPlayer(background: Boolean): AudioPlayerEngine = engine
            }
            app = AppContainer(context, platform, AppDatabase.build(context))
        }

        @JvmStatic @AfterAll
        fun stop() {
            // runCatching keeps a failing close from stopping the deletion of the temporary data
            // folder on the next line.
            runCatching { app.database.close() }
            app.context.dataDir.deleteRecursively()
        }
    }

    private fun line(i: Int, start: Double, end: Double, text: String) =
        TimedLine(i, start, end, text, null, emptyList(), emptyList())

    private val lines = listOf(
        line(0, 0.0, 3.2, "私は毎朝六時に起きます。"),
        line(1, 3.4, 6.8, "まず窓を開けます。"),
        line(2, 7.0, 10.6, "それから散歩をします。"),
    )

    /**
     * Runs the block on Dispatchers.Main and blocks the test thread until it returns, so view
     * model construction and calls happen on the main dispatcher.
     */
    private fun <T> onMain(block: () -> T): T = runBlocking { withContext(Dispatchers.Main) { block() } }

    private fun waitFor(what: String, condition: () -> Boolean) = runBlocking {
        // Checks the condition on the main dispatcher every 20 ms. After 20 seconds the timeout
        // becomes an AssertionError that names what was awaited. Any other failure, including an
        // exception thrown by the condition, is reported with the same message.
        runCatching { withTimeout(20_000) { while (!onMain(condition)) delay(20) } }
            .onFailure { throw AssertionError("timed out waiting for $what") }
    }

    private fun loaded(articleId: Int): ListenPlayerViewModel {
        // linkIfPossible does nothing here, and subtitleLoader returns the three fixed lines
        // whatever source is loaded.
        val vm = onMain { ListenPlayerViewModel(linkIfPossible = {}, subtitleLoader = { lines }) }
        onMain { vm.load(ListenPlayerViewModel.Source.Article(articleId, "朝の習慣", "毎日の日本語", "uploads/audio/a.wav", null)) }
        waitFor("the article to load") { vm.ui.value.state == ListenPlayerViewModel.LoadState.Ready }
        return vm
    }

    @Test
    fun subtitleSyncPicksTheLineForATime() {
        val vm = loaded(9001)
        assertEquals(lines, vm.ui.value.lines)
        onMain { vm.syncHighlight(5.0) }
        assertEquals(1, vm.ui.value.activeLine)
        onMain { vm.syncHighlight(8.2) }
        assertEquals(2, vm.ui.value.activeLine)
        onMain { vm.syncHighlight(0.5) }
        assertEquals(0, vm.ui.value.activeLine)
        // Next line seeks the player to the start of the following line.
        onMain { vm.goToNextLine() }
        assertEquals(3.4, engine.positionSec.value)
    }

    @Test
    fun resumeOffersTheSavedPosition() {
        val key = ListenItemKey.Article(9002).raw
        // Stores 30 s of a 60 s item under the key derived from article 9002, before the model
        // loads that article.
        ListenProgressStore.save(app.context, key, 30.0, 60.0)
        val vm = loaded(9002)
        val offer = assertNotNull(vm.ui.value.resumeOffer)
        assertEquals(30.0, offer.position)
        onMain { vm.acceptResume() }
        assertNull(vm.ui.value.resumeOffer)
        assertEquals(30.0, engine.positionSec.value)
    }

    @Test
    fun aPositionTooEarlyOffersNoResume() {
        ListenProgressStore.save(app.context, ListenItemKey.Article(9003).raw, 5.0, 60.0)
        // With 5 s saved, the test expects no offer, while 30 s in the previous test produced one.
        assertNull(loaded(9003).ui.value.resumeOffer)
    }
}
