/*
 * Tests the word, grammar and scene-phrase repositories, DailyWordsStore and SyncMergeStore
 * against an AppDatabase opened from "words.db" in a JUnit temporary folder. open() builds a fresh
 * PlatformContext and database before each test, and close() shuts the database afterwards. Each
 * test drives a repository method and then checks the stored result. The private helpers read word
 * ids, a grammar point id and review_log counts with direct SQL through useReaderConnection, so
 * the assertions look at rows in the tables rather than only at what the repositories return.
 */
package com.pelrefen.japanese.data.repository

import androidx.room.useReaderConnection
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.data.exam.GrammarRating
import com.pelrefen.japanese.domain.algorithm.ReviewAlgorithm
import com.pelrefen.japanese.domain.model.ReviewContext
import com.pelrefen.japanese.domain.model.ReviewQuestionType
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.ScenePhraseRating
import com.pelrefen.japanese.platform.DesktopPlatformServices
import com.pelrefen.japanese.platform.PlatformContext
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Repositories over a database copied from the bundled content into a temporary folder. */
class RepositoryTest {

    /**
     * JUnit injects a new folder for every test method, so no test sees another test's progress,
     * lists or log rows.
     */
    @TempDir
    lateinit var dir: File
    private lateinit var context: PlatformContext
    /**
     * Opened in open() and closed in close(); every repository and helper in a test shares this
     * one instance.
     */
    private lateinit var db: AppDatabase

    @BeforeEach
    fun open() {
        context = PlatformContext(dir)
        db = AppDatabase.build(context, "words.db")
    }

    @AfterEach
    fun close() {
        db.close()
    }

    /**
     * Returns the n lowest word ids in ascending order. If the table holds fewer rows the list is
     * shorter, and a destructuring such as val (a, b) = wordIds(2) then throws.
     */
    private suspend fun wordIds(n: Int): List<Long> = db.useReaderConnection { c ->
        c.usePrepared("SELECT id FROM words ORDER BY id LIMIT ?") { st ->
            st.bindLong(1, n.toLong())
            // step() returns true once for each remaining row, so the loop collects every matched
            // id.
            buildList { while (st.step()) add(st.getLong(0)) }
        }
    }

    /**
     * Gives null when grammar_points is empty; the grammar test then falls back to a fixed id and
     * skips its due-list check.
     */
    private suspend fun grammarPointId(): Long? = db.useReaderConnection { c ->
        c.usePrepared("SELECT id FROM grammar_points ORDER BY id LIMIT 1") { st -> if (st.step()) st.getLong(0) else null }
    }

    /**
     * COUNT(*) always yields exactly one row, so the result of step() is not checked before
     * reading column 0.
     */
    private suspend fun logRows(type: String, id: Long): Long = db.useReaderConnection { c ->
        c.usePrepared("SELECT COUNT(*) FROM review_log WHERE content_type = ? AND content_id = ?") { st ->
            st.bindText(1, type)
            st.bindLong(2, id)
            st.step()
            st.getLong(0)
        }
    }

    /** The word review log reads its user and device ids from the app container. */
    private fun container() = AppContainer(context, DesktopPlatformServices(context), db)

    @Test
    fun `rating a word schedules with SM-2 and logs one row`() = runBlocking {
        val id = wordIds(1).single()
        // The last lambda selects SM-2 for this repository.
        val repo = WordRepository(db, { false to 2000 }, { ReviewAlgorithm.SM2 })
        // Built after the repository but before the rating, so the review log can read its ids
        // from the container.
        val app = container()
        repo.updateProgress(id, ReviewRating.FAMILIAR, ReviewContext(questionType = ReviewQuestionType.CLASSIC))
        // The stats' answer summary reads the same review log.
        assertEquals(1, app.sessionRecorder.todayAnswerSummary().correct)
        val p = assertNotNull(repo.getProgress(id))
        // FAMILIAR on a new word under SM-2 is expected to give 1 repetition, a 1-day interval and
        // status "fuzzy". stability stays null because only FSRS fills it. The next review falls
        // on tomorrow's date.
        assertEquals(1, p.repetitions)
        assertEquals(1, p.intervalDays)
        assertEquals("fuzzy", p.status)
        assertNull(p.stability)
        assertEquals(LocalDate.now().plusDays(1), LocalDateTime.parse(p.nextReviewAt).toLocalDate())
        assertEquals(1, p.correctCount)
        assertEquals(1L, logRows("word", id))
    }

    @Test
    fun `rating a word schedules with FSRS and logs one row`() = runBlocking {
        // The returned container is unused; it is only built before the rating is written.
        container()
        val id = wordIds(1).single()
        val repo = WordRepository(db, { false to 2000 }, { ReviewAlgorithm.FSRS })
        // With FSRS, AGAIN is expected to set status "learning", a 1-day interval, stability and
        // difficulty, one miss, and to put the word on the mistake list.
        repo.updateProgress(id, ReviewRating.AGAIN)
        val p = assertNotNull(repo.getProgress(id))
        assertEquals("learning", p.status)
        assertEquals(1, p.intervalDays)
        assertNotNull(p.stability)
        assertNotNull(p.difficulty)
        assertEquals(1, p.incorrectCount)
        assertEquals(1L, logRows("word", id))
        assertEquals(listOf(id), repo.getMistakeWordIds())
    }

    @Test
    fun `today's words come from the daily store, most missed first`() = runBlocking {
        // b is given 3 misses and a none, so b is expected first in today's words. Only a was
        // recorded as "learned", so it alone is in the learned list, and b is the focus word.
        val (a, b) = wordIds(2)
        val repo = WordRepository(db)
        db.progressDao().upsertProgress(GuestWordProgress(wordId = b, status = "learning", incorrectCount = 3))
        val today = LocalDate.now().toString()
        assertTrue(DailyWordsStore(db).record(today, a, "learned"))
        assertTrue(DailyWordsStore(db).record(today, b, "reviewed"))
        assertEquals(listOf(b, a), repo.getTodayStudiedWords().map { it.id })
        assertEquals(listOf(a), repo.getTodayLearnedWordsForTest().map { it.id })
        assertEquals(b, repo.getTodayFocusWordDetail()?.word?.id)
    }

    @Test
    fun `favourites notes and mistakes round-trip`() = runBlocking {
        val (a, b) = wordIds(2)
        val repo = WordRepository(db)
        // A second toggle removes the favourite, leaving the list empty.
        repo.toggleFavorite(a)
        assertEquals(listOf(a), repo.getFavoriteWordIds())
        repo.toggleFavorite(a)
        assertTrue(repo.getFavoriteWordIds().isEmpty())

        repo.updateNote(b, "memo")
        assertEquals(listOf(b to "memo"), repo.getWordsWithNotes().map { it.first.id to it.second })
        // Saving an empty note takes the word off the notes list.
        repo.updateNote(b, "")
        assertTrue(repo.getWordsWithNotes().isEmpty())

        db.progressDao().upsertProgress(GuestWordProgress(wordId = a, status = "learning", incorrectCount = 1))
        // b has more misses (4 against 1) and ranks first. It is expected to count as recovered
        // with status "mastered", while a, still "learning", is not.
        db.progressDao().upsertProgress(GuestWordProgress(wordId = b, status = "mastered", incorrectCount = 4, correctCount = 5))
        val ranked = repo.getMistakeWordsRanked()
        assertEquals(listOf(b, a), ranked.map { it.word.id })
        assertEquals(4, ranked.first().incorrectCount)
        assertTrue(ranked.first().isRecovered)
        assertFalse(ranked.last().isRecovered)
        assertEquals(mapOf(a to 1, b to 4), repo.getMistakeCountMap())
    }

    @Test
    fun `word lists round-trip`() = runBlocking {
        val (a, b) = wordIds(2)
        val repo = WordRepository(db)
        val listId = repo.createWordList("list", null)
        repo.addToWordList(listId, a)
        repo.addToWordList(listId, b)
        // Adding a again must not create a second item; the count stays 2.
        repo.addToWordList(listId, a)
        assertEquals(setOf(a, b), repo.getWordsForWordList(listId).map { it.id }.toSet())
        assertEquals(2, repo.getWordListItemCount(listId))
        repo.removeFromWordList(listId, a)
        assertEquals(listOf(b), repo.getWordListItemIds(listId))
        assertEquals("list", repo.getWordListById(listId)?.name)
        repo.deleteWordList(assertNotNull(repo.getWordListById(listId)))
        assertTrue(repo.getAllWordLists().none { it.id == listId })
    }

    @Test
    fun `grammar ratings schedule and log`() = runBlocking {
        val repo = GrammarRepository(db)
        // Progress and log rows need no grammar point; the due list joins grammar_points.
        val point = grammarPointId()
        // Without any grammar point, the arbitrary id still gets progress and log rows.
        val gid = point ?: 7L
        val at = LocalDateTime.of(2026, 1, 5, 9, 15)
        val first = repo.rate(gid, GrammarRating.KNOWN, at = at)
        assertTrue(first.isNewlyLearned)
        assertTrue(first.intervalDays >= 1)
        // nextReviewAt is the rating time plus the interval. For example, an interval of 3 days
        // gives 2026-01-08T09:15.
        assertEquals(at.plusDays(first.intervalDays.toLong()), LocalDateTime.parse(first.nextReviewAt))
        assertEquals(1L, logRows("grammar", gid))
        // Rated exactly when due: FORGOT drops the interval to 1 day and does not count as newly
        // learned again.
        val second = repo.rate(gid, GrammarRating.FORGOT, at = at.plusDays(first.intervalDays.toLong()))
        assertFalse(second.isNewlyLearned)
        assertEquals(1, second.intervalDays)
        assertEquals(2L, logRows("grammar", gid))
        // Thirty days on is past the 1-day interval left by FORGOT, so the point must be due.
        if (point != null) assertEquals(listOf(gid), repo.dueGrammarIds(at = at.plusDays(30), limit = 10))
    }

    @Test
    fun `scene phrase ratings schedule and log`() = runBlocking {
        val repo = ScenePhraseRepository(db)
        val at = LocalDateTime.of(2026, 1, 5, 9, 0)
        val first = repo.rate(3L, ScenePhraseRating.GOT, at = at)
        assertTrue(first.recorded)
        assertTrue(first.isNewlyLearned)
        assertEquals(1L, logRows("phrase", 3L))
        // The same day and not yet due: nothing is scheduled or logged.
        val again = repo.rate(3L, ScenePhraseRating.MISSED, at = at.plusHours(6))
        assertFalse(again.recorded)
        assertEquals(1L, logRows("phrase", 3L))
        assertEquals(first.nextReviewAt, repo.progress(listOf(3L))[3L]?.nextReviewAt)
    }

    @Test
    fun `sync merge keeps the newer side`() = runBlocking {
        val (a, b) = wordIds(2)
        val repo = WordRepository(db)
        val store = SyncMergeStore(db)
        val listId = repo.createWordList("list", null)
        repo.addToWordList(listId, a)
        // After this call the list has a uuid, and its item for word a is pending sync.
        store.ensureListSyncColumns("2026-01-01T00:00:00Z")
        val uuid = assertNotNull(db.wordDao().getWordListById(listId)?.uuid)
        assertEquals(listOf(uuid to a), store.itemsPendingSync().map { it.first to it.second.wordId })

        // A far-future synced stamp leaves no item pending.
        store.markListsSynced(listOf(uuid), "9999-01-01T00:00:00Z")
        assertTrue(store.itemsPendingSync().isEmpty())
        // A remote change newer than the local one replaces it; the stored stamp follows it.
        store.updateListFromRemote(listId, "remote", "i", 3, "9999-02-01T00:00:00Z", null, "9999-02-01T00:00:00Z")
        val list = assertNotNull(db.wordDao().getWordListById(listId))
        assertEquals("remote", list.name)
        assertEquals("9999-02-01T00:00:00Z", list.updatedAt)
        val item = assertNotNull(store.listItem(listId, a))
        // The remote deletion stamp is copied onto the item. b was never added, so it has no item.
        store.updateItemFromRemote(item.id, "9999-03-01T00:00:00Z", "9999-03-01T00:00:00Z")
        assertEquals("9999-03-01T00:00:00Z", store.listItem(listId, a)?.deletedAt)
        assertNull(store.listItem(listId, b))

        // Note and favourite: the newer stamp wins on either side.
        val local = GuestWordProgress(wordId = a, note = "local", noteUpdatedAt = "2026-01-02T00:00:00Z")
        // The local note is stamped 2026-01-02. An incoming "old" at 01-01 loses, and "new" at
        // 01-03 wins.
        assertEquals("local", local.mergeMetadata("old", "2026-01-01T00:00:00Z", false, null, false).note)
        assertEquals("new", local.mergeMetadata("new", "2026-01-03T00:00:00Z", false, null, false).note)
    }
}
