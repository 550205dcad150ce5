/*
 * Checks AppDatabase.build on a temporary data folder. On first open it fills the bundled content
 * and records a content stamp in the "settings" prefs. When that stamp changes, it refreshes the
 * content and keeps the learner rows. A version 1 file is migrated up to version 15. The DAOs are
 * exercised by write-then-read round trips. withDb opens the database and always closes it
 * afterwards. Raw SQLite edits made between two withDb calls therefore act on a closed file, the
 * way they would across an app restart. Counts such as 119 words, 12 grammar points and 3 packs
 * tie the assertions to the bundled content.
 */
package com.pelrefen.japanese.data.db

import androidx.sqlite.execSQL
import com.pelrefen.japanese.data.db.entity.CustomWord
import com.pelrefen.japanese.data.db.entity.GuestDailyStats
import com.pelrefen.japanese.data.db.entity.GuestStudySession
import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.data.db.entity.MemoryUnit
import com.pelrefen.japanese.data.db.entity.ReviewLogEntry
import com.pelrefen.japanese.data.db.entity.WordList
import com.pelrefen.japanese.data.db.entity.WordListItem
import com.pelrefen.japanese.platform.PlatformContext
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class AppDatabaseTest {
    private lateinit var dir: File
    private lateinit var context: PlatformContext

    /**
     * Gives every test a new, empty data folder, so first-open behaviour never depends on an
     * earlier test.
     */
    @BeforeTest
    fun setUp() {
        dir = Files.createTempDirectory("db-test").toFile()
        context = PlatformContext(dataDir = dir)
    }

    @AfterTest
    fun tearDown() {
        dir.deleteRecursively()
    }

    /**
     * Runs the suspend block inside runBlocking. The finally closes the database even when an
     * assertion throws, so the next open or raw connection always finds the file closed.
     */
    private fun <T> withDb(block: suspend (AppDatabase) -> T): T {
        val db = AppDatabase.build(context)
        try {
            return runBlocking { block(db) }
        } finally {
            db.close()
        }
    }

    /**
     * The content stamp that build writes. It is null before the first open.
     */
    private fun storedStamp(): String? = context.prefs("settings").getString("bundled_word_db_hash", null)

    @Test
    fun firstOpenOnEmptyDataFolderCopiesReshapesAndValidates() {
        withDb { db ->
            val words = db.wordDao()
            // 119 is the size of the bundled word set; every JLPT level must contribute at least
            // one word.
            assertEquals(119, words.getTotalWordCount())
            for (level in listOf("N5", "N4", "N3", "N2", "N1")) {
                assertTrue(words.getWordCountByLevel(level) > 0, "no words for $level")
            }
            val taberu = assertNotNull(words.getWordById(1))
            assertEquals("食べる", taberu.kanji)
            assertEquals("たべる", taberu.kana)
            assertTrue(words.getExamples(1).isNotEmpty())
            assertTrue(words.getMeanings(1).any { it.isPrimary })
            assertTrue(words.relationPairs().isNotEmpty())
            // Word 39 must have a wrong usage example tagged "transfer".
            assertTrue(words.getUsageItems(39).any { !it.isCorrect && it.errorKind == "transfer" })
            assertEquals(3, words.getAllPacks().size)
            assertEquals("2", db.contentMetaDao().meta(1)?.pitchAccent)

            val grammar = db.grammarDao()
            assertEquals(12, grammar.pointCount())
            // Every example of grammar point 1 carries both highlight bounds.
            assertTrue(grammar.examples(1).all { it.highlightStart != null && it.highlightEnd != null })
            val lessons = db.grammarLessonDao()
            assertNotNull(lessons.lessonHead(1))
            assertTrue(lessons.conceptQuestions(1).isNotEmpty())
            assertTrue(lessons.minimalPairs(1).isNotEmpty())
        }
        // The file is checked after withDb has closed it, at the path build uses.
        assertTrue(File(context.databasePath(AppDatabase.DB_NAME)).exists())
        assertNotNull(storedStamp())
    }

    @Test
    fun changedContentStampRefreshesContentAndKeepsLearnerRows() {
        withDb { db ->
            db.progressDao().upsertProgress(GuestWordProgress(wordId = 3, status = "learning", correctCount = 2))
            db.wordDao().insertWordList(WordList(name = "mine", createdAt = "2026-01-01T00:00:00"))
        }
        // Damage one content row and leave a stale stamp, as after an app update.
        RawSqlite.open(context.databasePath(AppDatabase.DB_NAME)).use { conn ->
            conn.execSQL("UPDATE words SET primary_meaning = 'stale' WHERE id = 1")
            // Content is changed behind the database's back. Only the stamp mismatch below can
            // make the next open notice it.
            conn.execSQL("DELETE FROM word_examples WHERE word_id = 2")
        }
        context.prefs("settings").edit().putString("bundled_word_db_hash", "old-stamp").apply()

        // After the reopen, word 1's meaning and word 2's examples are back, while the progress
        // row and the "mine" list written before the edit survive.
        withDb { db ->
            assertEquals("吃", db.wordDao().getWordById(1)?.primaryMeaning)
            assertTrue(db.wordDao().getExamples(2).isNotEmpty())
            assertEquals("learning", db.progressDao().getProgress(3)?.status)
            assertEquals(listOf("mine"), db.wordDao().getAllWordLists().map { it.name })
        }
        // The refresh replaces the stale stamp with the current one.
        assertNotEquals("old-stamp", storedStamp())
    }

    @Test
    fun migrationChainBringsVersionOneFileToFifteen() {
        // The first open builds a complete file, which is then cut down to the version 1 shape.
        withDb { db -> db.wordDao().getTotalWordCount() }
        // Turn the file back into a version 1 database: content tables only, plus the first
        // learner tables in their original shape with one progress row.
        RawSqlite.open(context.databasePath(AppDatabase.DB_NAME)).use { conn ->
            val content = setOf(
                "words", "word_meanings", "word_examples", "word_relations", "word_packs", "word_pack_items",
                "words_fts", "sqlite_sequence",
            )
            // All table names are collected first, and the drops run only after the query
            // statement is closed.
            val tables = mutableListOf<String>()
            conn.prepare("SELECT name FROM sqlite_master WHERE type = 'table'").use { st ->
                while (st.step()) tables.add(st.getText(0))
            }
            // Keeps the content tables and the FTS auxiliary tables whose names start with
            // words_fts; everything else is dropped.
            for (t in tables) if (t !in content && !t.startsWith("words_fts")) conn.execSQL("DROP TABLE $t")
            // This progress table has none of the later columns, such as total_reps, so the
            // migrations must add them.
            conn.execSQL(
                "CREATE TABLE guest_word_progress (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "word_id INTEGER NOT NULL, status TEXT NOT NULL, ease_factor REAL NOT NULL, " +
                    "interval_days INTEGER NOT NULL, repetitions INTEGER NOT NULL, next_review_at TEXT, " +
                    "correct_count INTEGER NOT NULL, incorrect_count INTEGER NOT NULL, is_favorite INTEGER NOT NULL, " +
                    "note TEXT, last_reviewed_at TEXT, avg_response_ms INTEGER, difficulty_score REAL, last_mode TEXT)",
            )
            // Word 5 has 7 correct and 3 incorrect answers and is a favourite. These are the
            // inputs for the checks after migration.
            conn.execSQL(
                "INSERT INTO guest_word_progress (word_id, status, ease_factor, interval_days, repetitions, " +
                    "correct_count, incorrect_count, is_favorite) VALUES (5, 'learning', 2.5, 1, 1, 7, 3, 1)",
            )
            conn.execSQL(
                "CREATE TABLE guest_daily_stats (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, date TEXT NOT NULL, " +
                    "checked_in INTEGER NOT NULL, words_learned INTEGER NOT NULL, words_reviewed INTEGER NOT NULL, " +
                    "study_minutes INTEGER NOT NULL)",
            )
            // Stored in whole minutes (12); the later schema counts seconds.
            conn.execSQL("INSERT INTO guest_daily_stats (date, checked_in, words_learned, words_reviewed, study_minutes) VALUES ('2026-01-02', 1, 3, 4, 12)")
            conn.execSQL(
                "CREATE TABLE word_lists (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, " +
                    "icon TEXT, sort_order INTEGER NOT NULL, created_at TEXT NOT NULL)",
            )
            conn.execSQL(
                "CREATE TABLE word_list_items (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, list_id INTEGER NOT NULL, " +
                    "word_id INTEGER NOT NULL, added_at TEXT NOT NULL, " +
                    "FOREIGN KEY (list_id) REFERENCES word_lists(id) ON DELETE CASCADE)",
            )
            // This list has no uuid or updated_at, so the migrations have to fill both.
            conn.execSQL("INSERT INTO word_lists (name, sort_order, created_at) VALUES ('old list', 1, '2025-05-01T08:00:00')")
            // user_version 1 is what makes the next build run the chain of migrations from version
            // 1.
            conn.execSQL("PRAGMA user_version = 1")
        }
        // An old install also carries the content stamp of its own, older bundle.
        context.prefs("settings").edit().putString("bundled_word_db_hash", "v1-stamp").apply()

        withDb { db ->
            val progress = assertNotNull(db.progressDao().getProgress(5))
            // total_reps is derived as 7 + 3 = 10.
            assertEquals(10, progress.totalReps)
            assertTrue(progress.isFavorite)
            // 12 study minutes × 60 = 720 seconds.
            assertEquals(720, db.statsDao().getDailyStats("2026-01-02")?.studySeconds)
            // The migration created a memory unit for word 5 in the default dimension.
            assertNotNull(db.reviewLogDao().unitId(5, MemoryUnit.DEFAULT_DIMENSION))
            // The dropped grammar tables exist again and hold all 12 points.
            assertEquals(12, db.grammarDao().pointCount())
            val list = db.wordDao().getAllWordLists().single()
            assertNotNull(list.uuid)
            // updatedAt is taken from the list's createdAt.
            assertEquals("2025-05-01T08:00:00", list.updatedAt)
        }
        // Read-only, because the version is only inspected.
        RawSqlite.open(context.databasePath(AppDatabase.DB_NAME), readOnly = true).use { conn ->
            assertEquals(15L, RawSqlite.queryLong(conn, "PRAGMA user_version"))
        }
    }

    @Test
    fun wordsAndSearchRoundTrip() {
        withDb { db ->
            val dao = db.wordDao()
            // limit caps the result at five, and the rows must come back already ordered by
            // sortOrder.
            val n5 = dao.getWordsByLevel("N5", limit = 5)
            assertEquals(5, n5.size)
            assertEquals(n5.sortedBy { it.sortOrder }, n5)
            // Quoting the text makes it a single phrase, and the trailing * turns it into a prefix
            // match. Only word 1 (たべる) matches.
            val found = dao.searchWordsRaw(
                RawSqlite.rawQuery(
                    "SELECT w.* FROM words w JOIN words_fts f ON f.rowid = w.id WHERE words_fts MATCH ? ORDER BY rank",
                    arrayOf("\"たべ\"*"),
                ),
            )
            assertEquals(listOf(1L), found.map { it.id })
            assertTrue(dao.getVerbsByLevel("N5").any { it.id == 1L })
            // Words whose part of speech contains 形動 do not count as verbs.
            assertTrue(dao.getVerbsByLevel("N5").none { it.partOfSpeech.contains("形動") })
        }
    }

    @Test
    fun progressRoundTrip() {
        withDb { db ->
            val dao = db.progressDao()
            // A second upsertSchedule runs after setNote. The note surviving shows that
            // upsertSchedule writes only the schedule fields.
            dao.upsertSchedule(GuestWordProgress(wordId = 1, status = "learning", nextReviewAt = "2026-01-01T09:00:00", totalReps = 1))
            dao.setNote(1, "note", "2026-01-01T09:00:00")
            dao.upsertSchedule(GuestWordProgress(wordId = 1, status = "review", intervalDays = 3, nextReviewAt = "2026-01-04T09:00:00", totalReps = 2))
            val row = assertNotNull(dao.getProgress(1))
            assertEquals("review", row.status)
            assertEquals("note", row.note)
            // Word 1's next review falls before the first cutoff and after the second, so it is
            // due for one and not the other.
            assertEquals(listOf(1L), dao.getReviewWordIds("2026-01-05T00:00:00"))
            assertEquals(0, dao.getReviewCount("2026-01-02T00:00:00"))
            // Word 1 is an N5 word, so its progress row counts towards N5.
            assertEquals(1, dao.getLearnedCountByLevel("N5"))
        }
    }

    @Test
    fun reviewLogRoundTrip() {
        withDb { db ->
            val dao = db.reviewLogDao()
            // The unit's own id is "unit-1". unitId looks it up by content id and dimension.
            dao.insertUnit(MemoryUnit(id = "unit-1", contentId = 1, createdAt = "2026-01-01T09:00:00Z"))
            val unitId = assertNotNull(dao.unitId(1, MemoryUnit.DEFAULT_DIMENSION))
            dao.insert(
                ReviewLogEntry(
                    uuid = "log-1", userId = null, deviceId = "dev", platform = "desktop", clientSeq = 1,
                    memoryUnitId = unitId, contentId = 1, dimension = MemoryUnit.DEFAULT_DIMENSION, sessionId = null,
                    clientOccurredAt = "2026-01-01T09:00:00Z", questionType = "flip", promptRef = null,
                    userAnswer = null, correctAnswer = null, verdict = "wrong", rawRating = 1, normalizedRating = 1,
                    surface = "app", latencyMs = 1200, hintUsed = false, stateBefore = null, stateAfter = null,
                    appVersion = "1.0.0", schedulerVersion = "fsrs", gradingVersion = "rating-v1", errorType = "meaning",
                ),
            )
            assertEquals(1, dao.count())
            assertEquals(listOf("log-1"), dao.pending(10).map { it.uuid })
            // Once marked synced, the entry leaves the pending queue.
            dao.markSynced(listOf("log-1"), "2026-01-01T10:00:00Z")
            assertTrue(dao.pending(10).isEmpty())
            val errors = db.errorInterventionDao()
            // The errorType recorded on the wrong answer is returned by the error-intervention
            // queries, with no separate insert.
            assertEquals(listOf("meaning"), errors.errorTypesFor(1))
            assertEquals(1, errors.recentErrorsForWord(1, "2025-12-31T00:00:00Z").size)
        }
    }

    @Test
    fun statsRoundTrip() {
        withDb { db ->
            val dao = db.statsDao()
            dao.upsertDailyStats(GuestDailyStats(date = "2026-01-03", wordsLearned = 4, studySeconds = 300))
            assertEquals(4, dao.getDailyStats("2026-01-03")?.wordsLearned)
            // With a single day stored, the total equals that day's 300 seconds.
            assertEquals(300, dao.getTotalStudySeconds())
            dao.insertSession(
                GuestStudySession(
                    sessionId = "s-1", mode = "learn", jlptLevel = "N5", wordsStudied = 10, correctCount = 8,
                    incorrectCount = 2, durationSeconds = 300, startedAt = "2026-01-03 09:00:00", endedAt = "2026-01-03 09:05:00",
                ),
            )
            // The session's startedAt begins with the queried date, which is how it is matched.
            assertEquals(listOf("s-1"), dao.getSessionsByDate("2026-01-03").map { it.sessionId })
        }
    }

    @Test
    fun listsRoundTrip() {
        withDb { db ->
            val dao = db.wordDao()
            val meta = db.contentMetaDao()
            val listId = dao.insertWordList(WordList(name = "trip", createdAt = "2026-01-01T00:00:00"))
            dao.insertWordListItem(WordListItem(listId = listId, wordId = 18))
            // The duplicate insert is ignored: word 18 is expected only once below, and
            // listReferences gives 1.
            dao.insertWordListItem(WordListItem(listId = listId, wordId = 18))
            val custom = CustomWord(surface = "改札", reading = "かいさつ", createdAt = "2026-01-01T00:00:00")
            val customId = meta.insertCustomWord(custom)
            // A custom word goes into the list under the id that CustomWord.listId returns,
            // alongside ordinary word ids.
            dao.insertWordListItem(WordListItem(listId = listId, wordId = CustomWord.listId(customId)))
            assertEquals(listOf(18L, CustomWord.listId(customId)).sorted(), dao.getWordListItemIds(listId).sorted())
            assertEquals(listOf("改札"), meta.customWordsInList(listId).map { it.surface })
            assertEquals(1, meta.listReferences(18))
            // Giving the list a uuid and a timestamp is what puts it in listsPendingSync.
            meta.fillListSyncFields(listId, "uuid-1", "2026-01-02T00:00:00", "user")
            assertEquals(listId, meta.listByUuid("uuid-1")?.id)
            assertEquals(listOf("uuid-1"), meta.listsPendingSync().map { it.uuid })
            dao.removeWordListItem(listId, 18)
            assertEquals(0, meta.listReferences(18))
            // Deleting the list also removes its items, and it can no longer be found by uuid.
            dao.deleteWordList(assertNotNull(dao.getWordListById(listId)))
            assertTrue(dao.getWordListItemIds(listId).isEmpty())
            assertNull(meta.listByUuid("uuid-1"))
        }
    }

    @Test
    fun kanjiStoresServeTheBundledKanji() = runBlocking {
        val inWord = assertNotNull(KanjiInfoStore.inWord(context, '食', 1))
        assertEquals("た", inWord.actual)
        assertEquals(KanjiReadingKind.KUN, inWord.kind)
        // actual is the reading as it occurs in the word, so 学 in 学校 gives がっ, not がく.
        assertEquals(listOf("がっ", "こう"), KanjiInfoStore.kanjiInWord(context, "学校", 12).map { it.actual })
        val card = assertNotNull(KanjiInfoStore.card(context, '学'))
        assertTrue(card.groups.any { it.kind == KanjiReadingKind.ON && it.words.isNotEmpty() })
        val strokes = assertNotNull(KanjiStrokeStore.strokeData(context, '食'))
        // strokeData returns raw JSON text, so only the presence of the "strokes" key is checked.
        assertTrue(strokes.contains("\"strokes\""))
    }
}
