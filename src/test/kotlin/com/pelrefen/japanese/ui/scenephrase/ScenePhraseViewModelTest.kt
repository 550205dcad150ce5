/*
 * Seeds progress rows that make the first two bundled scene phrases due since yesterday. It then
 * drives ScenePhraseViewModel through starting the due queue, rating one card and refreshing. The
 * test builds its AppContainer on a JUnit temporary folder and keeps the opened database in db, so
 * the after-each hook can close it. The view model is created and called on Dispatchers.Main, and
 * waitFor polls its fields there until each asynchronous step is visible. The rated card is
 * expected to get a next review later than now and to leave the due list, while the other seeded
 * card stays due.
 */
package com.pelrefen.japanese.ui.scenephrase

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.db.entity.GuestPhraseProgress
import com.pelrefen.japanese.platform.AudioMeta
import com.pelrefen.japanese.platform.AudioPlayerEngine
import com.pelrefen.japanese.platform.DesktopPlatformServices
import com.pelrefen.japanese.platform.PlatformContext
import com.pelrefen.japanese.platform.PlatformServices
import java.io.File
import com.pelrefen.japanese.domain.model.ScenePhraseRating
import com.pelrefen.japanese.service.ScenePhraseStore
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Rating a due scene phrase reschedules it, and the due count drops (no sound device: a silent player). */
class ScenePhraseViewModelTest {

    private class SilentEngine : AudioPlayerEngine {
        override val isPlaying = MutableStateFlow(false)
        override val isBuffering = MutableStateFlow(false)
        override val positionSec = MutableStateFlow(0.0)
        override val durationSec = MutableStateFlow(0.0)
        override val failure = MutableStateFlow<String?>(null)
        override var onEnded: (() -> Unit)? = null
        override var currentUrl: String? = null
        /**
         * Only records the URL. No other method changes any state, so this player never reports
         * progress and never calls onEnded.
         */
        override fun load(url: String, meta: AudioMeta?) { currentUrl = url }
        override fun play() {}
        override fun pause() {}
        override fun seekTo(seconds: Double) {}
        override fun setSpeed(speed: Float) {}
        override fun stop() {}
        override fun release() {}
    }

    @TempDir
    lateinit var dir: File
    private lateinit var db: AppDatabase

    @AfterEach
    fun close() { Thread.sleep(300); db.close() }

    private fun newApp(): AppContainer {
        val context = PlatformContext(dataDir = dir)
        val platform = object : PlatformServices by DesktopPlatformServices(context) {
            // Each createAudioPlayer call gets a fresh silent engine.
            override fun createAudioPlayer(background: Boolean): AudioPlayerEngine = SilentEngine()
        }
        db = AppDatabase.build(context)
        return AppContainer(context, platform, db)
    }

    private fun <T> onMain(block: () -> T): T = runBlocking { withContext(Dispatchers.Main) { block() } }

    private fun waitFor(what: String, condition: () -> Boolean) = runBlocking {
        runCatching { withTimeout(20_000) { while (!onMain(condition)) delay(20) } }
            .onFailure { throw AssertionError("timed out waiting for $what") }
    }

    @Test
    fun ratingADuePhraseSchedulesItAndTheDueCountDrops() {
        val app = newApp()
        val cards = ScenePhraseStore(app.context).cards
        // The store reads the bundled phrases through app.context. At least two are needed: two
        // are made due, and one must still be due after the other is rated.
        assertTrue(cards.size >= 2, "bundled scene phrases")
        // Produces ISO local date-time text with whole seconds, the same form that
        // LocalDateTime.parse reads back below.
        val yesterday = LocalDateTime.now().minusDays(1).withNano(0).toString()
        runBlocking {
            // Both seeded rows have nextReviewAt set to yesterday, so both count as due when the
            // view model loads.
            cards.take(2).forEach {
                app.database.scenePhraseDao().upsert(GuestPhraseProgress(
                    phraseId = it.uid, status = "learning", repetitions = 1, intervalDays = 1,
                    lastReviewedAt = yesterday, nextReviewAt = yesterday, createdAt = yesterday, updatedAt = yesterday,
                ))
            }
        }
        val vm = onMain { ScenePhraseViewModel() }
        // The view model loads the due list asynchronously. The poll waits until exactly the two
        // seeded phrases are listed.
        waitFor("two due phrases") { vm.due.size == 2 }

        onMain { vm.start("due") }
        waitFor("the due queue") { vm.card != null }
        // The uid is kept so this card's progress can be looked up later and the card told apart
        // from the other seeded one.
        val rated = vm.card!!.uid
        onMain { vm.rate(ScenePhraseRating.GOT) }
        // Index 1 with saving false means the rating has been stored and the queue has moved past
        // the rated card.
        waitFor("the rating to be saved") { vm.index == 1 && !vm.saving }

        onMain { vm.refresh() }
        waitFor("the due count to drop") { vm.due.size == 1 }
        // nextReviewAt is read from the view model's progress map, keyed by phrase uid. getValue
        // fails the test if the rated card has no entry.
        val next = LocalDateTime.parse(vm.progress.getValue(rated).nextReviewAt!!)
        assertTrue(next.isAfter(LocalDateTime.now()), "next review $next")
        // The seeded uid that was not rated must be the only due phrase left.
        assertEquals(listOf(cards.take(2).map { it.uid }.single { it != rated }), vm.due.map { it.uid })
        onMain { vm.stop() }
    }
}
