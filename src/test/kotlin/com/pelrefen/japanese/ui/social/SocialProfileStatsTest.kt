/*
 * Challenges, study groups, the leaderboard and the profile's account actions through
 * their view models against the stand-in server; the stats dashboard and the study-data export
 * locally.
 */
package com.pelrefen.japanese.ui.social

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.api.StandIn
import com.pelrefen.japanese.data.db.entity.GuestDailyStats
import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.ui.profile.ProfileViewModel
import com.pelrefen.japanese.ui.stats.StatsViewModel
import java.io.File
import java.nio.file.Files
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.json.JSONObject
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SocialProfileStatsTest {
    /**
     * Every account registered here uses this password, so a later login with the returned email
     * can use it too.
     */
    private val password = "pw-123456"

    @AfterTest
    fun cleanUp() = StandIn.cleanUp()

    /**
     * Runs the block on the main dispatcher and blocks until it returns. View models are
     * constructed and called through it.
     */
    private fun <T> onMain(block: () -> T): T = runBlocking { withContext(Dispatchers.Main) { block() } }
    /**
     * Suspends until the flow's current or next value meets cond, and fails with a timeout after
     * 20 s. A StateFlow replays its latest value, so a state already reached returns at once.
     */
    private fun <S> StateFlow<S>.until(cond: (S) -> Boolean): S = runBlocking { withTimeout(20_000) { first(cond) } }

    /**
     * Registers a new account on a fresh container from StandIn.newApp and returns the container
     * with the email. View models created afterwards take no arguments, and the tests expect them
     * to act for the most recent account.
     */
    private fun registered(name: String): Pair<AppContainer, String> {
        val email = StandIn.newEmail()
        val app = StandIn.newApp()
        runBlocking { app.authService.register(email, password, name).getOrThrow() }
        return app to email
    }

    /** Plays a loaded challenge to the end, [right] answers known and the rest not. */
    private fun play(vm: ChallengePlayViewModel, right: Int): ChallengePlayUiState {
        // Waits for loading to end, fails if an error is shown, and takes the number of words to
        // play.
        val total = vm.uiState.until { !it.isLoading }.also { assertNull(it.errorMessage) }.totalWords
        for (i in 0 until total) {
            // The first right answers are rated EASY and the rest AGAIN. With right = 3 of 4
            // words, the expected correct count is 3.
            onMain { vm.rate(if (i < right) ReviewRating.EASY else ReviewRating.AGAIN) }
            // Each rating must move the index on before the next one is sent. After the last word,
            // the loop stops waiting on the index and the function waits for showResult instead.
            if (i < total - 1) vm.uiState.until { it.currentIndex == i + 1 }
        }
        return vm.uiState.until { it.showResult }
    }

    @Test
    fun aChallengeIsCreatedAcceptedAndScored() {
        registered("Aki")
        val list = onMain { ChallengeViewModel() }
        list.uiState.until { !it.isLoading }
        // Asks for four words, which the created challenge must carry as four word ids.
        onMain { list.createChallenge("N5", wordCount = 4) }
        val created = list.uiState.until { !it.isCreating }.also { assertNull(it.createError) }.challenges.first()
        assertEquals(ChallengeStatus.PENDING, created.status)
        assertEquals(4, created.wordIds.size)
        assertTrue(created.isChallenger)
        // The challenger plays with 3 of the 4 answers right, so correctCount is expected to be 3.
        val mine = play(onMain { ChallengePlayViewModel() }.also { onMain { it.loadChallenge(created.id) } }, right = 3)
        assertNull(mine.submitError)
        assertEquals(3, mine.correctCount)

        // From this registration on, the view models act for the second account.
        registered("Bo")
        val accept = onMain { ChallengeAcceptViewModel() }
        onMain { accept.acceptChallenge(created.id) }
        val accepted = assertNotNull(accept.uiState.until { !it.isLoading }.challenge)
        assertEquals(ChallengeStatus.ACCEPTED, accepted.status)
        assertEquals("Bo", accepted.challengeeName)
        assertFalse(accepted.isChallenger)
        // The second account answers only 1 of 4 right. Its score is checked through the
        // challenger's reloaded list below.
        val theirs = play(onMain { ChallengePlayViewModel() }.also { onMain { it.loadChallenge(created.id) } }, right = 1)
        assertNull(theirs.submitError)

        // The challenger's list, reloaded, shows both scores and the challenge completed.
        onMain { list.loadChallenges() }
        // Waits for the reloaded list to hold this challenge with a challengee score, so the
        // assertions read the entry after the second score has been stored.
        val done = list.uiState.until { s -> !s.isLoading && s.challenges.any { it.id == created.id && it.challengeeScore != null } }
            .challenges.first { it.id == created.id }
        assertEquals(ChallengeStatus.COMPLETED, done.status)
        assertEquals(3, done.challengerScore)
        assertEquals(1, done.challengeeScore)
        // For the account that created the challenge, myScore is expected to equal the challenger
        // score.
        assertEquals(3, done.myScore)
    }

    @Test
    fun aGroupIsCreatedJoinedAndItsGoalSet() {
        registered("Chie")
        val owner = onMain { StudyGroupViewModel() }
        owner.uiState.until { !it.isLoading }
        // The name has surrounding spaces and the description is spaces only. The test expects a
        // trimmed name and a null description.
        onMain { owner.createGroup("  N4 早起组 ", "  ", isPublic = true) }
        val group = owner.uiState.until { !it.isCreating }.also { assertNull(it.createError) }.groups.first()
        assertEquals("N4 早起组", group.name)
        assertNull(group.description)
        val code = assertNotNull(group.inviteCode)

        registered("Dai")
        val joiner = onMain { StudyGroupViewModel() }
        assertTrue(joiner.uiState.until { !it.isLoading }.groups.any { it.id == group.id })
        // An unknown code must produce a joinError. The real code is then sent lowercased and
        // padded, and the test expects that join to succeed.
        onMain { joiner.joinGroup("zzzzzz") }
        assertNotNull(joiner.uiState.until { !it.isJoining }.joinError)
        onMain { joiner.joinGroup(" ${code.lowercase()} ") }
        val joined = joiner.uiState.until { !it.isJoining && it.joinError == null }.groups.first { it.id == group.id }
        assertEquals(2, joined.memberCount)
        onMain { joiner.loadMembers(group.id) }
        val members = joiner.uiState.until { group.id in it.membersByGroupId }.membersByGroupId.getValue(group.id)
        assertEquals(setOf("Chie", "Dai"), members.map { it.displayName }.toSet())

        // A goal of 0 is read back as an error immediately after the call, without waiting on the
        // flow.
        onMain { owner.setGoal(group.id, 0) }
        assertEquals("目标要大于 0", owner.uiState.value.goalError)
        // consumeGoalError clears the earlier error, so the later assertNull checks only the
        // result of setting 120.
        onMain { owner.consumeGoalError(); owner.setGoal(group.id, 120) }
        val goal = owner.uiState.until { it.savingGoalGroupId == null && group.id in it.goalsByGroupId }
            .also { assertNull(it.goalError) }.goalsByGroupId.getValue(group.id)
        assertEquals(120, goal.targetWords)
        onMain { joiner.loadGoal(group.id) }
        assertEquals(120, joiner.uiState.until { group.id in it.goalsByGroupId }.goalsByGroupId.getValue(group.id).targetWords)
    }

    @Test
    fun theLeaderboardRanksUploadedStats() = runBlocking {
        val today = LocalDate.now().toString()
        for ((name, words) in listOf("Emi" to 30, "Fumi" to 12)) {
            val (app, _) = registered(name)
            // Each account stores and uploads its own row for today: 30 words for the first and 12
            // for the second.
            app.database.statsDao().upsertDailyStats(GuestDailyStats(date = today, wordsLearned = words, studyMinutes = 20))
            app.syncService.uploadAll()
        }
        // The board is read as the last account, Fumi.
        val vm = onMain { LeaderboardViewModel() }
        val weekly = vm.uiState.until { !it.isLoading }
        assertNull(weekly.errorMessage)
        val emi = weekly.entries.indexOfFirst { it.displayName == "Emi" }
        val fumi = weekly.entries.indexOfFirst { it.displayName == "Fumi" }
        // indexOfFirst gives -1 for a missing name. A missing entry for either account therefore
        // also makes this check fail.
        assertTrue(emi in 0 until fumi, "Emi (30 words) ranks above Fumi (12): ${weekly.entries}")
        assertEquals(weekly.entries[fumi].rank, weekly.myRank)
        assertEquals(12, assertNotNull(weekly.myEntry).weeklyWords)
        assertTrue(weekly.myEntry!!.isCurrentUser)
        onMain { vm.switchPeriod(LeaderboardPeriod.ALL_TIME) }
        val all = vm.uiState.until { it.selectedPeriod == LeaderboardPeriod.ALL_TIME && !it.isLoading }
        // Both accounts hold stats for today only, so the all-time rank is expected to match the
        // weekly rank.
        assertEquals(weekly.myRank, all.myRank)
    }

    @Test
    fun signInRenameAndSignOut() = runBlocking {
        // The registering container is set aside. The view model then starts from the container
        // made by newApp, which the test expects to be signed out.
        val (_, email) = registered("Gin")
        val app = StandIn.newApp()
        val vm = onMain { ProfileViewModel() }
        // The first load publishes a whole new state; the sign-in starts after it, as on screen.
        assertFalse(vm.uiState.until { !it.isLoading }.isLoggedIn)
        // login is called directly on the main dispatcher and returns a Result. A wrong password
        // fails and leaves authError set.
        assertTrue(withContext(Dispatchers.Main) { vm.login(email, "wrong-password") }.isFailure)
        assertNotNull(vm.uiState.value.authError)
        withContext(Dispatchers.Main) { vm.login(email, password) }.getOrThrow()
        assertTrue(vm.uiState.value.isLoggedIn)
        assertEquals("Gin", vm.uiState.value.displayName)

        // A name of blanks only is ignored, and a padded name is stored trimmed.
        onMain { vm.updateDisplayName("   ") }
        assertEquals("Gin", vm.uiState.value.displayName)
        onMain { vm.updateDisplayName("  Hana ") }
        assertEquals("Hana", vm.uiState.value.displayName)
        val token = assertNotNull(app.authService.accessToken)
        // Polls the server's profile every 50 ms, for up to 10 s, until the new name appears
        // there.
        withTimeout(10_000) {
            while (app.apiService.getMe("Bearer $token").displayName != "Hana") kotlinx.coroutines.delay(50)
        }

        onMain { vm.logout() }
        assertFalse(vm.uiState.value.isLoggedIn)
        assertNull(vm.uiState.value.user)
        assertFalse(app.authService.isLoggedIn)
        assertNull(app.authService.accessToken)
    }

    @Test
    fun aDeviceRemovedFromAnotherShowsNoAccountAndRaisesTheAlert() = runBlocking {
        val (first, email) = registered("Iku")
        val vm = onMain { ProfileViewModel() }
        vm.uiState.until { it.isLoggedIn }
        // The second device removes the first (设备管理 → 踢下线); the first one's next request is refused.
        val second = StandIn.newApp()
        second.authService.login(email, password).getOrThrow()
        val bearer = "Bearer ${second.authService.accessToken}"
        // Revokes the one listed device that is not the caller's own, which is the first
        // container's.
        second.apiService.revokeDevice(bearer, second.apiService.getDevices(bearer).devices.first { !it.isCurrent }.deviceId)
        // The first container's request with its revoked token must throw. The test then expects
        // the revoked-device alert flag to be set and the profile view model to drop the user.
        assertTrue(runCatching { first.apiService.getMe("Bearer ${first.authService.accessToken}") }.isFailure)
        assertTrue(first.authService.showDeviceRevokedAlert.value)
        assertNull(vm.uiState.until { !it.isLoggedIn }.user)
    }

    @Test
    fun theDashboardCountsADaysReviewsAndTheStreak() = runBlocking {
        val app = StandIn.newApp()
        val today = LocalDate.now()
        val yesterday = today.minusDays(1)
        // Stats rows for yesterday and the day before, plus today's answers recorded below, give
        // the expected streak of 3.
        for (d in listOf(yesterday, today.minusDays(2))) {
            app.database.statsDao().upsertDailyStats(GuestDailyStats(date = d.toString(), wordsLearned = 5, studyMinutes = 5))
        }
        // Words 1 and 2 were met before; word 3 is new today.
        for (id in listOf(1L, 2L)) {
            app.database.progressDao().upsertProgress(
                GuestWordProgress(wordId = id, status = "learning", repetitions = 1, correctCount = 1, lastReviewedAt = "${yesterday}T09:00:00"),
            )
        }
        // Word 1 is recorded twice, yet the expected count of reviewed words is 2 (words 1 and 2).
        // Word 3 has no progress row and is counted as learned.
        for (id in listOf(1L, 2L, 3L, 1L)) {
            // getProgress returns null for word 3, which has no row yet.
            app.sessionRecorder.recordAnswer(id, app.database.progressDao().getProgress(id))
        }
        val vm = withContext(Dispatchers.Main) { StatsViewModel() }
        val s = vm.uiState.until { !it.isLoading }
        assertEquals(2, s.wordsReviewed)
        assertEquals(1, s.wordsLearned)
        assertEquals(listOf(1L, 2L), s.todayReviewedIds.sorted())
        assertEquals(listOf(3L), s.todayLearnedIds)
        assertEquals(3, s.currentStreak)
        assertTrue(today.toString() in s.checkedInDates)

        // Today's time, kept in seconds, counts beside the days that hold minutes only.
        app.sessionRecorder.recordStudySeconds(120, today.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant())
        assertEquals(12, app.sessionRecorder.getTotalStudyMinutes())
        // Only stats days on or after this week's Monday count toward the calendar week. The
        // expected minutes are therefore 2 on a Monday, 7 on a Tuesday and 12 on later days.
        val minuteDaysThisWeek = listOf(yesterday, today.minusDays(2)).count { it >= today.with(DayOfWeek.MONDAY) }
        assertEquals(2 + 5 * minuteDaysThisWeek, app.sessionRecorder.getCalendarWeekStats().minutes)
        // A reload keeps the month that the calendar was moved to, and shows today's and the
        // last seven days' minutes.
        val earlier = YearMonth.from(today).minusMonths(1)
        // Records a fourth word with no progress, so the reload can be recognised by wordsLearned
        // reaching 2.
        app.sessionRecorder.recordAnswer(4L, null)
        withContext(Dispatchers.Main) { vm.changeMonth(earlier); vm.loadData() }
        val reloaded = vm.uiState.until { it.wordsLearned == 2 }
        assertEquals(earlier, reloaded.calendarMonth)
        assertEquals(2, reloaded.studyMinutes)
        // The seven-day figure is expected to be 2 for today plus 5 and 5 for the two earlier
        // days, which gives 12 whatever the weekday.
        assertEquals(12, reloaded.weeklyStudyMinutes)
    }

    /** The file with [suffix] in [dir] once it is complete (its size holds still). */
    private suspend fun savedFile(dir: File, suffix: String): File = withTimeout(20_000) {
        var last = -1L
        var f: File? = null
        // Loops until a matching file exists, is not empty, and kept the same length across one
        // 200 ms wait. The first pass always waits, because f starts null and last starts at -1.
        while (f == null || f.length() == 0L || f.length() != last) {
            last = f?.length() ?: -1L
            kotlinx.coroutines.delay(200)
            f = dir.listFiles { x -> x.name.endsWith(suffix) }?.firstOrNull()
        }
        f!!
    }

    @Test
    fun theDataExportWritesTheLearnersProgress() = runBlocking {
        val app = StandIn.newApp()
        // A single mastered progress row, so the export's progress array must hold exactly one
        // entry with these fields.
        app.database.progressDao().upsertProgress(
            GuestWordProgress(wordId = 7, status = "mastered", intervalDays = 21, repetitions = 6, correctCount = 6, lastReviewedAt = "2026-01-10T09:00:00"),
        )
        app.database.statsDao().upsertDailyStats(GuestDailyStats(date = "2026-01-10", wordsLearned = 4, wordsReviewed = 9))
        // The export goes to ~/Downloads; home is a temporary folder for this test.
        val home = Files.createTempDirectory("export-home-").toFile()
        val savedHome = System.getProperty("user.home")
        // user.home is replaced for the export and restored in the finally block, together with
        // the deletion of the temporary home.
        System.setProperty("user.home", home.path)
        try {
            val vm = withContext(Dispatchers.Main) { ProfileViewModel() }
            withContext(Dispatchers.Main) { vm.exportStudyData(app.context) }
            val downloads = File(home, "Downloads")
            // savedFile waits until the export has finished writing before the JSON is parsed.
            val json = JSONObject(savedFile(downloads, ".json").readText())
            val progress = json.getJSONArray("progress")
            assertEquals(1, progress.length())
            val p = progress.getJSONObject(0)
            assertEquals(7, p.getInt("wordId"))
            assertEquals("mastered", p.getString("status"))
            assertEquals(21, p.getInt("intervalDays"))
            assertEquals("2026-01-10T09:00:00", p.getString("lastReviewedAt"))
            val day = json.getJSONArray("dailyStats").getJSONObject(0)
            assertEquals("2026-01-10", day.getString("date"))
            assertEquals(9, day.getInt("wordsReviewed"))

            // The vocabulary PDF prints its Latin and ASCII text too (the bundled font has them).
            withContext(Dispatchers.Main) { vm.exportPdf(app.context) }
            // use closes the loaded document after PDFTextStripper has extracted its text.
            val text = Loader.loadPDF(savedFile(downloads, ".pdf")).use { PDFTextStripper().getText(it) }
            assertTrue("N5" in text && "(たべる) - 吃 [未学]" in text, text.take(300))
        } finally {
            System.setProperty("user.home", savedHome)
            home.deleteRecursively()
        }
    }
}
