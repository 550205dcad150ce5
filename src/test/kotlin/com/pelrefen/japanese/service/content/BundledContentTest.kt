/*
 * Loads the bundled scene-phrase and transitivity-pair assets through ScenePhraseStore and
 * TransitivityPairStore on a temporary data folder, and checks that their content agrees with the
 * app's own matching and alignment code. The phrase test walks every card, checking its required
 * fields, its kind, its audio, whether its own text is accepted as an answer, and whether its
 * reading aligns. The pair test copies the bundled word database to a temp file and reads every
 * word row with RawSqlite. Each pair whose two ids both exist there must then be found by
 * TransitivityPairStore.pair for exactly those words.
 */
package com.pelrefen.japanese.service.content

import com.pelrefen.japanese.data.db.RawSqlite
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.domain.model.ScenePhraseAnswer
import com.pelrefen.japanese.platform.PlatformContext
import com.pelrefen.japanese.service.FuriganaAligner
import com.pelrefen.japanese.service.ScenePhraseStore
import com.pelrefen.japanese.service.TransitivityPairStore
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The bundled assets scene_phrases.json and transitivity_pairs.json, read through the app's own stores. */
class BundledContentTest {
    /**
     * Each test instance gets a freshly created temporary directory as its data folder, so no
     * files from earlier runs sit in it.
     */
    private val context = PlatformContext(dataDir = Files.createTempDirectory("content").toFile())

    @Test
    fun scenePhrasesLoadWithTheSmokeLessonAndSelfConsistentCards() {
        val store = ScenePhraseStore(context)
        assertTrue(store.categories.isNotEmpty(), "scene_phrases.json did not load (see the AppLog warning)")
        val lesson = assertNotNull(store.lessons.firstOrNull { it.id == "nhk-06" })
        assertTrue(lesson.cards.isNotEmpty())
        // Lesson ids must be unique: the count of distinct ids has to equal the count of lessons.
        assertEquals(store.lessons.size, store.lessons.map { it.id }.distinct().size)
        for (l in store.lessons) assertTrue(l.level in 3..5, l.id)
        for (card in store.cards) {
            // Gson fills missing fields with null even where the model says non-null.
            @Suppress("SENSELESS_COMPARISON")
            assertTrue(card.words != null && card.id != null && card.zh != null && card.romaji != null, card.id)
            assertTrue(card.kind == "phrase" || card.kind == "pattern", card.id)
            // No bundled card may resolve to an audio URL.
            assertNull(ScenePhraseStore.audioUrl(card), card.id)
            // A card's own ja text must be accepted as a right answer to that card.
            assertTrue(ScenePhraseAnswer.matches(card.ja, card), card.id)
            card.reading?.let { reading ->
                assertNotNull(FuriganaAligner.segments(card.ja, reading), "reading does not align: ${card.id}")
                assertTrue(ScenePhraseAnswer.matches(reading, card), "all-kana answer refused: ${card.id}")
            }
            card.answerSegments?.let { segments ->
                assertEquals(card.ja, segments.joinToString("") { it.base }, card.id)
            }
        }
        // A worked case: writing the kanji 水 in kana and leaving off the final 。 is still
        // accepted, while a changed counter (三 for 二) is refused.
        val card = store.cards.first { it.ja == "水を二つください。" }
        assertTrue(ScenePhraseAnswer.matches("みずを二つください", card))
        assertFalse(ScenePhraseAnswer.matches("水を三つください", card))
    }

    @Test
    fun transitivityPairsLoadAndMatchTheBundledWords() {
        val pairs = TransitivityPairStore.load(context)
        assertFalse(pairs.isEmpty)
        // The raw asset text is also parsed, so the test has each entry's jiId and taId to check
        // against the database.
        val parsed = TransitivityPairStore.parse(
            context.openBundledAsset(TransitivityPairStore.ASSET_NAME).use { it.readBytes().toString(Charsets.UTF_8) },
        )
        val db = File.createTempFile("words", ".db")
        // RawSqlite opens a file path, so the bundled database is first copied out to a temp file.
        context.openBundledAsset("pelrefen_words.db").use { input -> db.outputStream().use { input.copyTo(it) } }
        val words = mutableMapOf<Long, Word>()
        RawSqlite.open(db.absolutePath, readOnly = true).use { conn ->
            conn.prepare("SELECT id, kanji, kana FROM words").use { st ->
                while (st.step()) {
                    val id = st.getLong(0)
                    // The kanji column may be NULL, and that case is kept as null rather than read
                    // as text.
                    words[id] = word(id, if (st.isNull(1)) null else st.getText(1), st.getText(2))
                }
            }
        }
        db.delete()
        // A pair whose ids are both in the bundled word table must name those words exactly.
        val live = parsed.filter { it.jiId in words && it.taId in words }
        // At least four pairs must resolve against the bundled table, so a mismatch between the
        // two assets cannot pass on an empty filter.
        assertTrue(live.size >= 4)
        for (p in live) {
            val found = assertNotNull(pairs.pair(words.getValue(p.jiId), words.getValue(p.taId)), p.id)
            // The found pair must put the jiId word on the intransitive side, so the lookup does
            // not swap the roles.
            assertTrue(found.isIntransitive(p.jiId))
        }
        val aku = words.values.first { it.kanji == "開く" }
        val akeru = words.values.first { it.kanji == "開ける" }
        assertEquals("開ける", pairs.pair(aku, akeru)?.ta)
        // Changing only the kana of 開く to ひらく makes the lookup fail, so a pair matches on reading
        // as well as on kanji.
        assertNull(pairs.pair(aku.copy(kana = "ひらく"), akeru))
    }

    /**
     * Builds a Word from the id, kanji and kana read from the database; every other field gets a
     * fixed value.
     */
    private fun word(id: Long, kanji: String?, kana: String) = Word(
        id = id, jlptLevel = "N5", kanji = kanji, kana = kana, romaji = "", primaryMeaning = "",
        partOfSpeech = "", chineseTrap = null, memoryHook = null, audioUrl = null, strokeData = null,
        frequency = null, jlptFrequency = null,
    )
}
