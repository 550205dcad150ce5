/*
 * Checks for the service layer, run against a real container built on a temporary data
 * folder and a stand-in admin server (JDK HttpServer). The platform services are the desktop ones
 * from the default build, with no OCR engine and no widgets.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.domain.model.ErrorType
import com.pelrefen.japanese.domain.model.ReviewQuestionType
import com.pelrefen.japanese.domain.model.ReviewVerdict
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.platform.AppConfig
import com.pelrefen.japanese.platform.AudioPlayerEngine
import com.pelrefen.japanese.platform.AudioRecorder
import com.pelrefen.japanese.platform.DesktopActions
import com.pelrefen.japanese.platform.DesktopTts
import com.pelrefen.japanese.platform.JavaFxAudioPlayer
import com.pelrefen.japanese.platform.JavaSoundRecorder
import com.pelrefen.japanese.platform.OcrEngine
import com.pelrefen.japanese.platform.PlatformActions
import com.pelrefen.japanese.platform.PlatformServices
import com.pelrefen.japanese.platform.TtsEngine
import com.pelrefen.japanese.platform.WidgetBridge
import com.pelrefen.japanese.platform.PlatformContext
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ServiceLayerTest {
    private lateinit var server: HttpServer
    private lateinit var app: AppContainer
    private lateinit var dataDir: File
    /**
     * The counters are bumped on the HTTP server's threads and read from the test thread, hence
     * atomics. Every GET adds to announcementGets and then to exactly one of
     * announcementNotModified or announcementFullFetches.
     */
    private val announcementFullFetches = AtomicInteger()
    private val announcementGets = AtomicInteger()
    private val announcementNotModified = AtomicInteger()

    /**
     * A feed with one notice, id a1, which the announcement test later looks up.
     */
    private val feed = """{"server_time":"2026-01-01T00:00:00Z","items":[{"id":"a1","kind":"notice","style":"inbox","title":"t","body":"hello"}]}"""

    @BeforeAll
    fun setUp() {
        // Port 0 lets the system pick a free port; the admin URL below is built from the port
        // actually bound.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Registers a handler that answers every request on the path with status 200 and the given
        // JSON.
        fun json(path: String, body: String) = server.createContext(path) { ex ->
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // Fixed replies for endpoints on the admin server, so the container talks only to this
        // local server.
        json("/api/app/experiments", "{}")
        json("/api/app/diagnostics", """{"ok":true}""")
        json("/api/words/releases/latest", """{"version":0}""")
        json("/api/app/words/lookup", """{"text":"x","kana":"x","primary_meaning":"x","extra_meanings":[],"source":"stand-in"}""")
        server.createContext("/api/app/announcements") { ex ->
            if (ex.requestMethod == "POST") {
                val ok = """{"ok":true}""".toByteArray()
                ex.sendResponseHeaders(200, ok.size.toLong()); ex.responseBody.use { it.write(ok) }
                return@createContext
            }
            announcementGets.incrementAndGet()
            // A request carrying the ETag "v1" gets a 304 with no body (length -1); any other
            // request gets the full feed tagged "v1".
            if (ex.requestHeaders.getFirst("If-None-Match") == "\"v1\"") {
                announcementNotModified.incrementAndGet()
                ex.sendResponseHeaders(304, -1); ex.close()
            } else {
                announcementFullFetches.incrementAndGet()
                val bytes = feed.toByteArray()
                ex.responseHeaders.add("ETag", "\"v1\"")
                ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
            }
        }
        server.start()
        // This is set before the container is built, so its clients point at the local server.
        AppConfig.adminApiUrl = "http://127.0.0.1:${server.address.port}"
        dataDir = Files.createTempDirectory("svc-test-").toFile()
        val context = PlatformContext(dataDir = dataDir, appVersionName = "1.0.2")
        // start may launch background fetches of its own, which the announcement test waits out
        // before counting.
        app = AppContainer(context, TestPlatformServices(context))
        app.start()
    }

    @AfterAll
    fun tearDown() {
        // Stops the server at once and removes every file the container wrote.
        server.stop(0)
        dataDir.deleteRecursively()
    }

    /**
     * Every word built here shares the same id; each grade call wraps it in its own WordDetail.
     */
    private fun word(kanji: String?, kana: String, meaning: String, trap: String? = null) = Word(
        id = 900_001, jlptLevel = "N5", kanji = kanji, kana = kana, romaji = "", primaryMeaning = meaning,
        partOfSpeech = "noun", chineseTrap = trap, memoryHook = null, audioUrl = null, strokeData = null,
        frequency = null, jlptFrequency = null,
    )

    /**
     * Grades a typed SPELL answer against the expected form, with the container's real word
     * repository passed in for lookups.
     */
    private fun grade(answer: String, detail: WordDetail, expected: ExpectedAnswer) = runBlocking {
        AnswerGrader.grade(answer, detail, ReviewQuestionType.SPELL, expected, repo = app.wordRepository)
    }

    @Test
    fun containerLifecycleRuns(): Unit = runBlocking {
        assertTrue(AppContainer.isInitialized)
        app.onForeground()
        // onBackground returns a job, and join waits for that work to finish before the checks
        // run.
        app.onBackground().join()
        // Logged out: nothing is scheduled.
        app.requestSyncSoon()
        assertNotNull(app.storeService)
        // No purchase is made in this setup, so the store reports not pro.
        assertEquals(false, app.storeService.isPro.value)
    }

    @Test
    fun graderGivesTheRuleVerdicts() {
        val school = WordDetail(word("学校", "がっこう", "学校"))
        assertEquals(ReviewVerdict.CORRECT, grade("がっこう", school, ExpectedAnswer.Kana).verdict)
        // Katakana and full-width input normalise to the same answer.
        assertEquals(ReviewVerdict.CORRECT, grade("ガッコウ", school, ExpectedAnswer.Kana).verdict)
        // One kana missing at the end of the long vowel gives PARTIAL with LONG_VOWEL.
        grade("がっこ", school, ExpectedAnswer.Kana).let {
            assertEquals(ReviewVerdict.PARTIAL, it.verdict)
            assertEquals(ErrorType.LONG_VOWEL, it.errorType)
        }
        // A missing small っ falls under the same length / voicing slip.
        assertEquals(ErrorType.LONG_VOWEL, grade("がこう", school, ExpectedAnswer.Kana).errorType)
        // Full-size つ in place of small っ is a SPELLING slip, and the highlight covers index 1
        // only, where the two strings differ.
        grade("がつこう", school, ExpectedAnswer.Kana).let {
            assertEquals(ReviewVerdict.PARTIAL, it.verdict)
            assertEquals(ErrorType.SPELLING, it.errorType)
            assertEquals(1..1, it.highlightRange)
        }
        // Another word's reading is a READING error, and blank input counts as FORGOT.
        assertEquals(ErrorType.READING, grade("がくせい", school, ExpectedAnswer.Kana).errorType)
        assertEquals(ErrorType.FORGOT, grade("  ", school, ExpectedAnswer.Kana).errorType)
        val letter = WordDetail(word("手紙", "てがみ", "信", trap = "不是中文的「手纸」"))
        // Typing the Chinese look-alike named in the trap gives WRONG with CHINESE_TRANSFER, while
        // an unrelated meaning is FORGOT.
        grade("手纸", letter, ExpectedAnswer.Meaning).let {
            assertEquals(ReviewVerdict.WRONG, it.verdict)
            assertEquals(ErrorType.CHINESE_TRANSFER, it.errorType)
        }
        assertEquals(ErrorType.FORGOT, grade("桌子", letter, ExpectedAnswer.Meaning).errorType)
    }

    @Test
    fun plannerSizesAPlanFromDueAndNewCounts() {
        // All 12 due words are reviewed, and new words fill the rest of the daily target: 10 - 4 =
        // 6.
        val light = SessionPlanner.plan(SessionPlanPreset.RECOMMENDED, dueCount = 12, dailyTarget = 10, learnedToday = 4)
        assertEquals(12, light.reviewCount)
        assertEquals(6, light.newCount)
        // A backlog over 30 halves the new slice and caps reviews at 40 per session.
        val backlog = SessionPlanner.plan(SessionPlanPreset.RECOMMENDED, dueCount = 45, dailyTarget = 10, learnedToday = 0)
        // 45 due are capped at 40 and the new slice is 10 / 2 = 5, with a plan note set to explain
        // the cut.
        assertEquals(40, backlog.reviewCount)
        assertEquals(5, backlog.newCount)
        assertNotNull(backlog.planNote)
        // The TIRED preset caps reviews at 15, adds no new words and still estimates a positive
        // duration.
        val tired = SessionPlanner.plan(SessionPlanPreset.TIRED, dueCount = 45, dailyTarget = 10, learnedToday = 0)
        assertEquals(15, tired.reviewCount)
        assertEquals(0, tired.newCount)
        assertTrue(tired.estimatedMinutes > 0)
    }

    @Test
    fun recorderWritesTodaysStatsAndStreak(): Unit = runBlocking {
        val recorder = app.sessionRecorder
        // A word with no prior progress counts as learned today.
        assertEquals(SessionRecorder.DailyCountKind.LEARNED, recorder.recordAnswer(wordId = 42L, prior = null))
        // The same word on the same day is counted once.
        assertEquals(SessionRecorder.DailyCountKind.NONE, recorder.recordAnswer(wordId = 42L, prior = null))
        recorder.recordStudySeconds(90)
        // After one learned word and 90 s of study, today's row exists, shows a check-in and gives
        // a one-day streak.
        val stats = assertNotNull(recorder.getTodayStats())
        assertEquals(1, stats.wordsLearned)
        assertTrue(stats.checkedIn)
        assertTrue(stats.studySeconds >= 90)
        assertEquals(1, recorder.computeCurrentStreak())
        // Ending the session adds it to the recent-session list.
        recorder.endSession("classic", wordsStudied = 1, correct = 1, incorrect = 0, durationSeconds = 90, creditedSeconds = 90)
        assertTrue(recorder.getRecentSessions().isNotEmpty())
    }

    @Test
    fun csvImportMakesAWordList(): Unit = runBlocking {
        // The first row is taken as a header, so two data rows give two entries.
        val parsed = CsvImportParser.parse("单词,读音,意思\n食べる,たべる,吃\n飲む,のむ,喝\n")
        assertEquals(2, parsed.entries.size)
        assertEquals("食べる", parsed.entries[0].surface)
        // Imports into a new word list named by the given title; the summary returns the list's id
        // for the check.
        val summary = ImportService(app).importEntries(parsed.entries, "CSV 测试", "csv")
        assertEquals(2, summary.total)
        assertEquals(2, app.wordRepository.getWordListItemIds(summary.listId).size)
    }

    @Test
    fun apkgImportMakesAWordList(): Unit = runBlocking {
        val dir = Files.createTempDirectory("apkg-").toFile()
        // writeApkg builds a two-note deck inside this temp folder.
        val apkg = writeApkg(dir)
        val result = ApkgParser.parse(apkg)
        check(result is ApkgParser.Result.Success) { "apkg parse failed: $result" }
        // The deck name is the second deck's name past its JLPT:: prefix; the Default deck is
        // passed over.
        assertEquals("N5 动词", result.deckName)
        // The bold markup around 食べる is stripped from the surface.
        assertEquals(listOf("食べる", "飲む"), result.entries.map { it.surface })
        // The [sound:...] tag is stripped from the meaning.
        assertEquals("喝", result.entries[1].meaning)
        val summary = ImportService(app).importEntries(result.entries, result.deckName, "apkg")
        assertEquals(2, app.wordRepository.getWordListItemIds(summary.listId).size)
        dir.deleteRecursively()
    }

    @Test
    fun readingViewSplitsASentenceIntoWords() {
        // Inflection tails fold onto their verb; every token stays, with a key on content words.
        val classifier = ArticleWordClassifier(
            findWord = { app.wordRepository.findWordExact(it) },
            knownAmong = { emptySet() },
            frequencyRanks = { emptyMap() },
            targetLevel = com.pelrefen.japanese.domain.model.JLPTLevel.N5,
        )
        // classify suspends, so runBlocking waits for it.
        val c = runBlocking { classifier.classify("日本語を勉強しています。") }
        assertEquals(listOf("日本語", "を", "勉強", "し", "て", "います", "。"), c.tokens.map { it.token.surface })
        // The first token carries its kana reading from the dictionary lookup.
        assertEquals("にほんご", c.tokens[0].token.reading)
    }

    @Test
    fun announcementFeedWithEtagIsFetchedOnceThenServedFromCache(): Unit = runBlocking {
        // start() (and onForeground) launched fetches of their own; let them land before counting.
        withTimeout(10_000) { while (announcementFullFetches.get() == 0) delay(50) }
        var seen: Int
        // Then polls until the GET count stays unchanged over 300 ms, so no launched fetch is
        // still running when the baselines are read.
        do { seen = announcementGets.get(); delay(300) } while (seen != announcementGets.get())
        assertNotNull(app.announcements.find("a1"))
        // Baselines are taken only after the container's own fetches have settled.
        val full = announcementFullFetches.get()
        val notModified = announcementNotModified.get()
        app.announcements.refresh()
        app.announcements.refresh()
        // Both refreshes carried the ETag and got 304; the cached feed is still served.
        assertEquals(full, announcementFullFetches.get())
        assertEquals(notModified + 2, announcementNotModified.get())
        assertNotNull(app.announcements.find("a1"))
        // The cached feed is kept on disk under files/announcements in the data folder.
        assertTrue(File(dataDir, "files/announcements").walk().any { it.isFile })
    }
}

/** The desktop platform pieces that the default build holds; OCR reports itself unavailable. */
private class TestPlatformServices(private val context: PlatformContext) : PlatformServices {
    override fun createAudioPlayer(background: Boolean): AudioPlayerEngine = JavaFxAudioPlayer()
    override fun createTts(): TtsEngine = DesktopTts()
    override fun createRecorder(): AudioRecorder = JavaSoundRecorder()
    override fun createNotificationService(container: AppContainer): NotificationService =
        DesktopNotificationService(context, container)
    /**
     * The store service is wired to the container's auth and API services, so it is created only
     * once those exist.
     */
    override fun createStoreService(container: AppContainer): StoreService =
        DesktopStoreService(context, container.authService, container.apiService)
    override val actions: PlatformActions = DesktopActions(context)
    /**
     * OCR is stubbed: it reports itself unavailable with a reason, and recognize always returns
     * null.
     */
    override val ocr: OcrEngine = object : OcrEngine {
        override suspend fun recognize(imageBytes: ByteArray): String? = null
        override fun isAvailable(): Boolean = false
        override val unavailableReason: String = "no OCR in tests"
    }
    /**
     * Widget updates go to the no-op bridge.
     */
    override val widgets: WidgetBridge = WidgetBridge.Noop
}
