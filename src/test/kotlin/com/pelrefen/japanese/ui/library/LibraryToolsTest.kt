/*
 * Checks for the library, the word-list detail, CSV import, the text extractor and OCR
 * lookup, run through their view models and helpers against a real container on a temporary data
 * folder (bundled word database) with the desktop Tesseract engine.
 */
package com.pelrefen.japanese.ui.library

import androidx.compose.runtime.mutableStateOf
import androidx.room.useWriterConnection
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.CustomWord
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.WordList
import com.pelrefen.japanese.data.repository.CustomWordStore
import com.pelrefen.japanese.platform.AudioPlayerEngine
import com.pelrefen.japanese.platform.AudioRecorder
import com.pelrefen.japanese.platform.DesktopActions
import com.pelrefen.japanese.platform.DesktopTts
import com.pelrefen.japanese.platform.JavaFxAudioPlayer
import com.pelrefen.japanese.platform.JavaSoundRecorder
import com.pelrefen.japanese.platform.OcrEngine
import com.pelrefen.japanese.platform.PlatformActions
import com.pelrefen.japanese.platform.PlatformContext
import com.pelrefen.japanese.platform.PlatformServices
import com.pelrefen.japanese.platform.TesseractOcrEngine
import com.pelrefen.japanese.platform.TtsEngine
import com.pelrefen.japanese.platform.WidgetBridge
import com.pelrefen.japanese.service.ArticleWordCategory
import com.pelrefen.japanese.service.DesktopNotificationService
import com.pelrefen.japanese.service.DesktopStoreService
import com.pelrefen.japanese.service.NotificationService
import com.pelrefen.japanese.service.StoreService
import com.pelrefen.japanese.ui.ocr.OcrViewModel
import com.pelrefen.japanese.ui.tools.TextExtractorViewModel
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LibraryToolsTest {
    /**
     * Set in setUp before any test runs; tests use it for direct repository and database access
     * alongside the view models.
     */
    private lateinit var app: AppContainer
    private lateinit var dataDir: File

    @BeforeAll
    fun setUp() {
        dataDir = Files.createTempDirectory("library-test-").toFile()
        val context = PlatformContext(dataDir = dataDir, appVersionName = "1.0.2")
        // TestPlatformServices supplies the desktop engines, including the Tesseract OCR engine
        // that the OCR test needs.
        app = AppContainer(context, TestPlatformServices(context))
    }

    @AfterAll
    fun tearDown() {
        // Deletes the temporary data folder together with the database and anything the tests
        // wrote there.
        dataDir.deleteRecursively()
    }

    /** Polls until the condition holds (the view models publish from the Main dispatcher). */
    private fun waitFor(what: String, condition: () -> Boolean) = runBlocking {
        // The condition is checked on the runBlocking thread rather than on Main; a timeout, or an
        // exception thrown by the condition, becomes an AssertionError that names what was
        // awaited.
        runCatching { withTimeout(20_000) { while (!condition()) delay(20) } }
            .onFailure { throw AssertionError("timed out waiting for $what") }
    }

    @Test
    fun searchFindsAWordByKanaAndByKanjiAndPagesThroughMatches() {
        val vm = LibraryViewModel()
        // The kana query must find 学校, and the kanji query below must find the same word with the
        // reading がっこう.
        vm.search("がっこう")
        waitFor("kana search") { !vm.uiState.value.searchLoading && vm.uiState.value.searchResults.isNotEmpty() }
        assertEquals("学校", vm.uiState.value.searchResults.first().kanji)
        vm.search("学校")
        waitFor("kanji search") { !vm.uiState.value.searchLoading && vm.uiState.value.searchResults.isNotEmpty() }
        assertEquals("がっこう", vm.uiState.value.searchResults.first().kana)

        // More words than a page (20) that all start with the same romaji letter.
        runBlocking {
            // Each inserted word goes into both words and words_fts under the same id, so the word
            // row and its full-text row share a key.
            app.database.useWriterConnection { c ->
                for (i in 1..25) {
                    // 800_000 + i gives the ids 800001 to 800025.
                    val id = 800_000L + i
                    c.usePrepared(
                        "INSERT INTO words (id, jlpt_level, kana, romaji, primary_meaning, part_of_speech, sort_order) " +
                            "VALUES (?, 'N5', ?, ?, ?, 'noun', 0)"
                    ) { st ->
                        st.bindLong(1, id); st.bindText(2, "テスト$i"); st.bindText(3, "tesuto$i"); st.bindText(4, "测试 $i")
                        st.step()
                    }
                    c.usePrepared("INSERT INTO words_fts (rowid, kanji, kana, romaji, primary_meaning) VALUES (?, NULL, ?, ?, ?)") { st ->
                        st.bindLong(1, id); st.bindText(2, "テスト$i"); st.bindText(3, "tesuto$i"); st.bindText(4, "测试 $i")
                        st.step()
                    }
                }
            }
        }
        // A direct repository search with a limit of 100 gives the full match set, which the paged
        // view model must reproduce.
        val all = runBlocking { app.wordRepository.searchWords("テスト", limit = 100) }
        assertTrue(all.size >= 25, "direct search found ${all.size}")
        vm.search("テスト")
        waitFor("first page") { !vm.uiState.value.searchLoading && vm.uiState.value.searchResults.isNotEmpty() }
        // The first page holds exactly 20 results, and searchHasMore is set because at least 25
        // words match.
        assertEquals(20, vm.uiState.value.searchResults.size)
        assertTrue(vm.uiState.value.searchHasMore)
        vm.loadMoreSearchResults()
        waitFor("second page") { !vm.uiState.value.searchLoading && vm.uiState.value.searchResults.size > 20 }
        // After loading more, the results match the direct search in both size and ids, so paging
        // neither drops nor repeats words.
        assertEquals(all.size, vm.uiState.value.searchResults.size)
        assertEquals(all.map { it.id }.toSet(), vm.uiState.value.searchResults.map { it.id }.toSet())
    }

    @Test
    fun addingToAndRemovingFromAListRoundTrips(): Unit = runBlocking {
        val repo = app.wordRepository
        val listId = repo.createWordList("round trip", "📝")
        val school = assertNotNull(repo.searchWords("学校", 1).firstOrNull())
        repo.addToWordList(listId, school.id)
        val store = CustomWordStore(app.database)
        val isLoading = mutableStateOf(false)
        val list = mutableStateOf<WordList?>(null)
        val words = mutableStateOf<List<Word>>(emptyList())
        val customWords = mutableStateOf<List<CustomWord>>(emptyList())
        // loadWordListDetail fills the state holders passed to it, and the test reads list and
        // words right after it returns.
        loadWordListDetail(app, listId, isLoading, list, words, store, customWords)
        assertEquals("round trip", list.value?.name)
        assertEquals(listOf(school.id), words.value.map { it.id })

        // removeWordAndReload refreshes the same holders, and the list's item count in the
        // repository must also drop to 0.
        removeWordAndReload(app, listId, school, isLoading, list, words, store, customWords)
        assertTrue(words.value.isEmpty())
        assertEquals(0, repo.getWordListItemCount(listId))
        // Adding the word back and reloading shows it again, so a removed word can return to the
        // list.
        repo.addToWordList(listId, school.id)
        loadWordListDetail(app, listId, isLoading, list, words, store, customWords)
        assertEquals(listOf(school.id), words.value.map { it.id })
    }

    @Test
    fun csvImportMatchesKnownWordsAndMakesCustomOnes() {
        val vm = CsvImportViewModel()
        // The first row is a header; of the two data rows, 学校 exists among the bundled words and
        // ぴよぴよ語 does not.
        vm.setText("表记,读音,释义\n学校,がっこう,学校\nぴよぴよ語,ぴよぴよご,小鸟语\n")
        vm.parse()
        // Only non-blank entries are counted, and there are two of them here.
        assertEquals(2, vm.uiState.value.entries.count { !it.isBlank })
        vm.setListName("csv test")
        vm.import_()
        // Either a summary or an error ends the wait, and the error text becomes the failure
        // message if no summary came.
        waitFor("import") { vm.uiState.value.summary != null || vm.uiState.value.error != null }
        val summary = assertNotNull(vm.uiState.value.summary, vm.uiState.value.error)
        // One row was matched to a known word and one was stored as a custom word, which must be
        // the only custom word in the new list.
        assertEquals(1, summary.matched)
        assertEquals(1, summary.custom)
        val custom = runBlocking { CustomWordStore(app.database).inList(summary.listId) }
        assertEquals(listOf("ぴよぴよ語"), custom.map { it.surface })
    }

    @Test
    fun textExtractorClassifiesASentencesWords() {
        val vm = TextExtractorViewModel()
        vm.updateInput("明日、学校へ行きます。")
        vm.extractWords()
        waitFor("extraction") { vm.uiState.value.hasExtracted && !vm.uiState.value.isExtracting }
        val c = assertNotNull(vm.uiState.value.classification, vm.uiState.value.errorMessage)
        assertTrue(c.tokens.any { it.token.surface == "学校" }, "tokens: ${c.tokens.map { it.token.surface }}")
        assertTrue(c.contentTokenCount > 0)
        // Every classified item sits in exactly one of the three groups.
        assertEquals(c.items.size, ArticleWordCategory.entries.sumOf { c.byCategory(it).size })
        // A found word's row carries its own reading: 行きます reads いき, the row shows 行く (いく).
        assertEquals("いく", c.items.first { it.word?.kanji == "行く" }.reading)

        // Text with no Japanese in it must set the error message 未检测到日语内容.
        vm.updateInput("hello world")
        vm.extractWords()
        waitFor("non-Japanese check") { vm.uiState.value.errorMessage != null }
        assertEquals("未检测到日语内容", vm.uiState.value.errorMessage)
    }

    @Test
    fun ocrOfADrawnImageFindsItsWord() {
        // Draws 学校 in black on a white 420 by 140 image and encodes it as PNG, so the OCR engine
        // gets known input.
        val image = BufferedImage(420, 140, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, image.width, image.height)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color.BLACK
        // The font is requested by family name; if that font is not installed, Java falls back to
        // a default font.
        g.font = Font("Noto Sans CJK JP", Font.PLAIN, 72)
        g.drawString("学校", 40, 100)
        g.dispose()
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()

        val vm = OcrViewModel()
        vm.processImage(png)
        // A toast also ends the wait, so a failed recognition shows its message in the assertion
        // below instead of timing out.
        waitFor("recognition") { !vm.uiState.value.isProcessing && (vm.uiState.value.recognizedWords.isNotEmpty() || vm.uiState.value.toastMessage != null) }
        val words = vm.uiState.value.recognizedWords
        assertTrue("学校" in words, "recognized: $words / ${vm.uiState.value.toastMessage}")
        vm.searchWord("学校")
        // searchWord looks up the recognized text, and the matched id is then checked against the
        // kanji stored in the repository.
        waitFor("lookup") { vm.uiState.value.matchedWordId != null || vm.uiState.value.toastMessage != null }
        val id = assertNotNull(vm.uiState.value.matchedWordId, vm.uiState.value.toastMessage)
        assertEquals("学校", runBlocking { app.wordRepository.getWordById(id) }?.kanji)
    }
}

/**
 * Supplies desktop platform services for the container built in setUp; widgets get
 * WidgetBridge.Noop.
 */
private class TestPlatformServices(private val context: PlatformContext) : PlatformServices {
    override fun createAudioPlayer(background: Boolean): AudioPlayerEngine = JavaFxAudioPlayer()
    override fun createTts(): TtsEngine = DesktopTts()
    override fun createRecorder(): AudioRecorder = JavaSoundRecorder()
    /**
     * Services that depend on the container are built from it when asked for; the store service
     * takes the container's auth and API services.
     */
    override fun createNotificationService(container: AppContainer): NotificationService =
        DesktopNotificationService(context, container)
    override fun createStoreService(container: AppContainer): StoreService =
        DesktopStoreService(context, container.authService, container.apiService)
    override val actions: PlatformActions = DesktopActions(context)
    override val ocr: OcrEngine = TesseractOcrEngine()
    override val widgets: WidgetBridge = WidgetBridge.Noop
}
