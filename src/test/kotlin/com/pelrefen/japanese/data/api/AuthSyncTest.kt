/*
 * Sign-in and sync through the app's own AuthService and SyncService against the
 * stand-in admin server, with two "devices" (containers on separate data folders) sharing one
 * account.
 */
package com.pelrefen.japanese.data.api

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.ErrorIntervention
import com.pelrefen.japanese.data.db.entity.GuestDailyStats
import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.data.repository.DailyWordsStore
import com.pelrefen.japanese.service.AuthService
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/**
 * Each test uses a fresh email, so the tests never share an account. Every StandIn.newApp()
 * container has its own folder and database and acts as a separate device.
 */
class AuthSyncTest {
    /**
     * Used both by register and by secondDevice's login, so the two always match.
     */
    private val password = "pw-123456"

    /**
     * Closes the database of every container created during the test and deletes their data
     * folders.
     */
    @AfterTest
    fun cleanUp() = StandIn.cleanUp()

    /** A second device signed in to the same account. */
    private fun secondDevice(email: String): AppContainer = StandIn.newApp().also {
        // getOrThrow makes a failed login fail the test right here.
        runBlocking { it.authService.login(email, password).getOrThrow() }
    }

    @Test
    fun signInOnASecondDeviceAndRestoreTheSession() = runBlocking {
        val email = StandIn.newEmail()
        val first = StandIn.newApp()
        val registered = first.authService.register(email, password, "Tester").getOrThrow()
        val second = StandIn.newApp()
        // A wrong password gives a failed Result and does not throw.
        assertTrue(second.authService.login(email, "wrong-password").isFailure)
        val user = second.authService.login(email, password).getOrThrow()
        assertEquals(registered.id, user.id)
        assertTrue(second.authService.isLoggedIn)
        assertNotNull(second.authService.ownedSyncToken())
        // A restart on the same data folder finds the stored session.
        val restarted = AuthService(second.context, second.apiService)
        // The new AuthService shares only the data folder with second, so this checks what was
        // saved to disk.
        assertEquals(user.id, restarted.currentUserId)
        assertEquals(second.authService.accessToken, restarted.accessToken)
    }

    @Test
    fun fullSyncUploadsAndAnotherDeviceDownloads() = runBlocking {
        val email = StandIn.newEmail()
        val a = StandIn.newApp()
        a.authService.register(email, password, "Tester").getOrThrow()
        // Device A writes one row of each synced kind before the first fullSync: progress, daily
        // stats, daily word record and error intervention.
        a.database.progressDao().upsertProgress(
            GuestWordProgress(
                wordId = 1, status = "learning", easeFactor = 2.6, intervalDays = 3, repetitions = 2,
                correctCount = 2, lastReviewedAt = "2026-01-10T09:00:00", nextReviewAt = "2026-01-13T09:00:00",
            ),
        )
        a.database.statsDao().upsertDailyStats(GuestDailyStats(date = "2026-01-10", wordsLearned = 1, studyMinutes = 12))
        DailyWordsStore(a.database).record("2026-01-10", 1, "learned")
        a.database.errorInterventionDao().upsert(
            ErrorIntervention(
                uuid = "iv-1", wordId = 1, errorType = "reading", dueDate = "2026-01-11",
                createdAt = "2026-01-10T09:00:00Z", updatedAt = "2026-01-10T09:00:00Z",
            ),
        )
        a.syncService.fullSync().getOrThrow()
        // An empty pending queue shows that the upload marked the intervention as synced.
        assertTrue(a.database.errorInterventionDao().pendingForSync(10).isEmpty())

        // B starts on an empty database, so every row asserted below can only have come through
        // sync.
        val b = secondDevice(email)
        b.syncService.fullSync().getOrThrow()
        val p = assertNotNull(b.database.progressDao().getProgress(1))
        assertEquals("learning", p.status)
        assertEquals(3, p.intervalDays)
        assertEquals(2, p.repetitions)
        assertEquals("2026-01-10T09:00:00", p.lastReviewedAt)
        assertEquals("2026-01-13T09:00:00", p.nextReviewAt)
        val day = assertNotNull(b.database.statsDao().getDailyStats("2026-01-10"))
        assertEquals(1, day.wordsLearned)
        assertEquals(12, day.studyMinutes)
        assertEquals(listOf(1L), DailyWordsStore(b.database).wordIds("2026-01-10", "learned"))
        assertEquals("reading", b.database.errorInterventionDao().byUuid("iv-1")?.errorType)
    }

    @Test
    fun mergeKeepsANewerLocalReviewAndTakesANewerRemoteOne() = runBlocking {
        val email = StandIn.newEmail()
        val a = StandIn.newApp()
        a.authService.register(email, password, "Tester").getOrThrow()
        // Words 2 and 3 start with identical progress on A, so only B's local rows differ between
        // them.
        for (id in listOf(2L, 3L)) {
            a.database.progressDao().upsertProgress(
                GuestWordProgress(wordId = id, status = "learning", intervalDays = 3, repetitions = 2, lastReviewedAt = "2026-01-10T09:00:00"),
            )
        }
        // Only uploads, so B's fullSync is not involved in this test.
        a.syncService.uploadAll()

        val b = secondDevice(email)
        // Word 2 was reviewed later on this device, word 3 earlier.
        b.database.progressDao().upsertProgress(
            GuestWordProgress(wordId = 2, status = "review", intervalDays = 10, repetitions = 5, lastReviewedAt = "2026-01-12T08:00:00"),
        )
        b.database.progressDao().upsertProgress(
            GuestWordProgress(wordId = 3, status = "learning", intervalDays = 1, repetitions = 1, lastReviewedAt = "2026-01-05T08:00:00"),
        )
        // For each word, the row with the later lastReviewedAt wins. Word 2 was reviewed later on
        // B, so B keeps interval 10. Word 3 is older on B, so A's interval 3 replaces it.
        b.syncService.downloadAndMerge()
        val kept = assertNotNull(b.database.progressDao().getProgress(2))
        assertEquals(10, kept.intervalDays)
        assertEquals("2026-01-12T08:00:00", kept.lastReviewedAt)
        val taken = assertNotNull(b.database.progressDao().getProgress(3))
        assertEquals(3, taken.intervalDays)
        assertEquals("2026-01-10T09:00:00", taken.lastReviewedAt)
    }

    @Test
    fun wordListsReachTheOtherDeviceOnce() = runBlocking {
        val email = StandIn.newEmail()
        val a = StandIn.newApp()
        a.authService.register(email, password, "Tester").getOrThrow()
        // Returns the local id. The uuid used to match across devices is assigned later, by
        // upload.
        val listId = a.wordRepository.createWordList("旅行", null)
        a.wordRepository.addToWordList(listId, 1)
        a.wordRepository.addToWordList(listId, 2)
        a.syncService.uploadWordLists()
        val uuid = assertNotNull(a.wordRepository.getWordListById(listId)?.uuid)
        // After the upload the list is no longer pending, so it will not be sent again.
        assertTrue(a.database.contentMetaDao().listsPendingSync().none { it.uuid == uuid })

        val b = secondDevice(email)
        // The second sync must not add a copy of the list, which is why exactly one list with that
        // uuid is expected below.
        repeat(2) { b.syncService.syncWordLists() }
        val lists = b.database.wordDao().getAllWordLists().filter { it.uuid == uuid }
        assertEquals(listOf("旅行"), lists.map { it.name })
        // Sorted because item order is not part of what sync guarantees here.
        assertEquals(listOf(1L, 2L), b.database.wordDao().getWordListItemIds(lists[0].id).sorted())
        // The since-cursor stored in "settings" must have moved past 0 for the next sync to be
        // incremental.
        assertTrue(b.prefs("settings").getLong(SyncService.KEY_WORD_LISTS_SINCE, 0L) > 0)
    }
}
