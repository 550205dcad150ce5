/*
 * Runs settings, feedback and announcement code end to end on real app containers. The first test
 * changes settings through the two settings view models, then reads them back through the word
 * repository, RecallFirstGate, FontSizeLevel and CustomizationPrefs. The feedback test registers
 * an account in a debug context, captures the request bodies written to the OkHttp logger, and
 * checks the fields sent plus the server log for one successful POST. The announcement test
 * follows a deep link with a NavHostController, then opens a second container on the same data
 * folder to check that the read state was stored.
 */
package com.pelrefen.japanese.ui.settings

import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import androidx.room.useReaderConnection
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.api.StandIn
import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.domain.model.GestureTrigger
import com.pelrefen.japanese.domain.model.ReviewContext
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.SwipeAction
import com.pelrefen.japanese.platform.DesktopPlatformServices
import com.pelrefen.japanese.platform.PlatformContext
import com.pelrefen.japanese.service.announcement.AnnouncementButton
import com.pelrefen.japanese.ui.announcement.AfterAction
import com.pelrefen.japanese.ui.announcement.runAnnouncementAction
import com.pelrefen.japanese.ui.feedback.FeedbackType
import com.pelrefen.japanese.ui.feedback.feedbackSubmit
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.study.RecallFirstGate
import com.pelrefen.japanese.ui.theme.FontSizeLevel
import java.io.File
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Settings, feedback and announcements through the app's own code, against the stand-in server. */
class SettingsFeedbackAnnouncementTest {

    @TempDir
    lateinit var dir: File

    companion object {
        @JvmStatic
        @AfterAll
        fun cleanUp() = StandIn.cleanUp()
    }

    private fun containerOn(context: PlatformContext): AppContainer {
        StandIn.ensureStarted()
        // Builds the container on the given context rather than through StandIn.newApp, so a test
        // can choose the data folder and the debug flag.
        return AppContainer(context, DesktopPlatformServices(context), AppDatabase.build(context))
    }

    @Test
    fun `settings changed on the screens' view models are read by the features that use them`() = runBlocking {
        val app = StandIn.newApp()
        val vm = LearningSettingsViewModel()
        // The test expects FSRS on by default. One toggle turns it off, and the next toggle is
        // expected to turn recall-first review off, as checked below.
        assertTrue(vm.uiState.value.fsrsEnabled)
        vm.toggleFsrs()
        vm.toggleRecallFirstReview()
        // Picks the last font size level that differs from the one saved now, so that setting it
        // is an observable change.
        val level = FontSizeLevel.entries.last { it != FontSizeLevel.read(app.prefs("settings")) }
        vm.setFontSizeLevel(level)

        // The word repository now schedules with SM-2, which keeps no FSRS stability.
        val id = app.database.useReaderConnection { c ->
            c.usePrepared("SELECT id FROM words ORDER BY id LIMIT 1") { st -> st.step(); st.getLong(0) }
        }
        app.wordRepository.updateProgress(id, ReviewRating.FAMILIAR, ReviewContext())
        // Under SM-2 the progress row's stability is expected to stay null after a review.
        assertNull(assertNotNull(app.wordRepository.getProgress(id)).stability)
        assertFalse(RecallFirstGate.isEnabled(app.prefs("settings")))
        assertEquals(level, FontSizeLevel.read(app.prefs("settings")))

        // Swipe bindings stay behind the Pro gate: an unpaid account cannot change them.
        val swipes = CustomizationSettingsViewModel()
        val before = CustomizationPrefs.readGestureBindings(app.prefs("settings"))
        // Chooses an action other than the current binding for the first trigger, so the stored
        // bindings would differ if the write went through.
        val other = SwipeAction.entries.first { it != before.actionFor(GestureTrigger.entries.first()) }
        // The account here is expected to be refused: setGestureBinding returns false, and the
        // bindings read back must equal those read before.
        assertFalse(swipes.setGestureBinding(GestureTrigger.entries.first(), other))
        assertEquals(before, CustomizationPrefs.readGestureBindings(app.prefs("settings")))
    }

    @Test
    fun `signed-in feedback reaches the stand-in server with contact and user id`() = runBlocking {
        // A debug context logs request bodies, which is where the sent fields are read back.
        val context = PlatformContext(dataDir = dir, isDebug = true)
        val app = containerOn(context)
        app.authService.register(StandIn.newEmail(), "pw-123456", "Tester").getOrThrow()
        val userId = assertNotNull(app.authService.currentUserId)

        // publish may run on a thread other than the test's, so every access to bodies holds its
        // lock.
        val bodies = mutableListOf<String>()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { synchronized(bodies) { bodies += record.message.orEmpty() } }
            override fun flush() {}
            override fun close() {}
        }
        // The handler is attached to the logger named okhttp3.OkHttpClient and removed in the
        // finally block, so it does not outlive this submit.
        val logger = Logger.getLogger("okhttp3.OkHttpClient")
        logger.addHandler(handler)
        // Server log lines written before this point are skipped, so only requests made by the
        // submit below are counted.
        val from = StandIn.logLines().size
        try {
            // The content and contact are padded with spaces. The asserts below expect both to be
            // sent trimmed.
            assertTrue(feedbackSubmit(app, "1.0.0", context, FeedbackType.entries.first(), "  卡片翻不动  ", " me@example.test "))
        } finally {
            logger.removeHandler(handler)
        }
        assertEquals(1, StandIn.requestsSince(from, "POST /api/app/feedback -> 200").size)
        // The first captured message that contains a "content" key is taken as the feedback body.
        val sent = synchronized(bodies) { bodies.first { "\"content\"" in it } }
        assertTrue("\"user_id\":\"$userId\"" in sent, sent)
        assertTrue("\"contact_email\":\"me@example.test\"" in sent, sent)
        assertTrue("\"content\":\"卡片翻不动\"" in sent, sent)
        app.database.close()
    }

    @Test
    fun `an announcement's deep link opens its route and its read state persists`() = runBlocking {
        val context = PlatformContext(dataDir = dir)
        val app = containerOn(context)
        val service = app.announcements
        service.onColdStart()
        // Waits up to 15 s for the inbox to emit a non-empty list after onColdStart.
        val feed = withTimeout(15_000) { service.inbox.first { it.isNotEmpty() } }
        // Replaces the first announcement's primary button with a deeplink button, so the target
        // route is known.
        val a = feed.first().copy(primary = AnnouncementButton("去词库", "deeplink", "pelrefen://library"))

        // The controller and its graph are built on Dispatchers.Main. The graph holds only the
        // start route and the library route that the link should reach.
        val route = withContext(Dispatchers.Main) {
            val nav = NavHostController()
            nav.navigatorProvider.addNavigator(ComposeNavigator())
            nav.graph = nav.createGraph(startDestination = Screen.Home.route) {
                composable(Screen.Home.route) {}
                composable(Screen.Library.route) {}
            }
            service.onOpenDetail(a)
            service.onPrimary(a)
            // this is the scope of withContext, handed to runAnnouncementAction. The action is
            // expected to return CLOSE after navigating.
            assertEquals(AfterAction.CLOSE, runAnnouncementAction(a, a.primary!!, nav, this))
            nav.currentDestination?.route
        }
        assertEquals(Screen.Library.route, route)
        // The read flag is expected to be set after onOpenDetail and onPrimary have run for this
        // announcement.
        assertTrue(service.stateOf(a.id).read)
        app.database.close()

        // A new start on the same data folder reads the announcement as read.
        val again = containerOn(PlatformContext(dataDir = dir))
        assertTrue(again.announcements.stateOf(a.id).read)
        again.database.close()
    }
}
