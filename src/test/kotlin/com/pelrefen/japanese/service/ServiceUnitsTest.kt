/*
 * Checks that need no container: the tokenizer behind the reading view, answer
 * normalisation, CSV and .apkg parsing, experiment bucketing and the study clocks.
 */
package com.pelrefen.japanese.service

import androidx.sqlite.execSQL
import com.pelrefen.japanese.data.db.RawSqlite
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ServiceUnitsTest {
    @Test
    fun tokenizerSplitsASentenceIntoReadingWords() {
        // The conjugated します splits into し and ます, giving ten tokens in all.
        val tokens = JapaneseMorphTokenizer.analyze("私は学校で日本語を勉強します。")
        assertEquals(listOf("私", "は", "学校", "で", "日本語", "を", "勉強", "し", "ます", "。"), tokens.map { it.surface })
        assertEquals("がっこう", tokens[2].reading)
        // The lemma of し is the dictionary form する.
        assertEquals("する", tokens[7].lemma)
        assertEquals(MorphPOS.PARTICLE, tokens[1].pos)
        // range holds inclusive character indices: 日本語 occupies indices 5, 6 and 7 of the
        // sentence.
        assertEquals(5..7, tokens[4].range)
    }

    @Test
    fun furiganaSplitsAtPunctuationThatTheReadingShares() {
        // The 、 and 。 shared by text and reading split both strings, so each kanji run pairs with
        // its own reading; kana runs carry no ruby and are filtered out.
        val segments = FuriganaAligner.segments("昨日、映画を見ました。", "きのう、えいがをみました。")
        assertEquals(
            listOf("昨日" to "きのう", "映画" to "えいが", "見" to "み"),
            segments?.filter { it.ruby != null }?.map { it.base to it.ruby },
        )
    }

    @Test
    fun answersNormaliseAndDiff() {
        val n = JapaneseAnswerNormalizer
        // Trims spaces, turns katakana into hiragana and drops 。, while the long-vowel mark ー
        // stays.
        assertEquals("こーひー", n.normalize(" コーヒー。"))
        // Full-width Latin letters become half-width lower case.
        assertEquals("abc", n.normalize("ＡＢＣ"))
        // A dropped う or あ inside a long vowel counts as a variant, but a different word does not.
        assertTrue(n.isLongVowelVariant("がっこ", "がっこう"))
        assertTrue(n.isLongVowelVariant("おばさん", "おばあさん"))
        assertFalse(n.isLongVowelVariant("がくせい", "がっこう"))
        // Replacing る with た is one edit; diffRange marks index 2 only and returns null when the
        // strings are equal.
        assertEquals(1, n.editDistance("たべる", "たべた"))
        assertEquals(2..2, n.diffRange("たべる", "たべた"))
        assertNull(n.diffRange("たべる", "たべる"))
    }

    @Test
    fun csvRowsBecomeEntries() {
        // CRLF line ends parse like plain newlines, and the first row is flagged as a header.
        val parsed = CsvImportParser.parse("单词,读音,意思\r\n食べる,たべる,吃\r\n飲む,のむ,喝\r\n")
        assertTrue(parsed.hadHeader)
        assertEquals(listOf("食べる", "飲む"), parsed.entries.map { it.surface })
        assertEquals("のむ", parsed.entries[1].reading)
        assertEquals("喝", parsed.entries[1].meaning)
    }

    @Test
    fun apkgNotesBecomeEntries() {
        val dir = Files.createTempDirectory("apkg-").toFile()
        try {
            // writeApkg's two notes come back with their bold markup and sound tag stripped from
            // the fields.
            val result = ApkgParser.parse(writeApkg(dir))
            check(result is ApkgParser.Result.Success) { "apkg parse failed: $result" }
            assertEquals("N5 动词", result.deckName)
            assertEquals(listOf("食べる", "飲む"), result.entries.map { it.surface })
            assertEquals("喝", result.entries[1].meaning)
        } finally {
            dir.deleteRecursively()
        }
    }

    @Test
    fun experimentsBucketStablyAndRoundTrip() {
        val reg = Experiments.DEFAULT_REGISTRY
        // The variant is one of two and is the same on a second call for the same user id; without
        // a user id no variant is assigned.
        val first = Experiments.assign(reg, "user-1", ExperimentPrefs.EXPERIMENT_RATING_SCALE)
        assertTrue(first in listOf("two", "four"))
        assertEquals(first, Experiments.assign(reg, "user-1", ExperimentPrefs.EXPERIMENT_RATING_SCALE))
        assertNull(Experiments.assign(reg, null, ExperimentPrefs.EXPERIMENT_RATING_SCALE))
        assertEquals(ExperimentPrefs.KEY_RATING_SCALE, Experiments.prefKey(ExperimentPrefs.EXPERIMENT_RATING_SCALE))
        // Serialising the registry to JSON and back yields an equal registry.
        assertEquals(reg, Experiments.fromJson(Experiments.toJson(reg)))
    }

    @Test
    fun studyClocksSubtractBackgroundTime(): Unit = runBlocking {
        var now = 1_000_000L
        // Both clocks read the mutable now, so the test moves time by hand.
        val activity = StudyActivityClock { now }
        val credited = mutableListOf<Int>()
        // Credited seconds reach this callback when flush runs.
        val recorder = PracticeTimeRecorder(activity, { now }) { credited += it }
        recorder.resume()
        // 30 s active, then 60 s in the background, then 10 s active again: 100 s of wall clock in
        // total.
        now += 30_000; activity.markInactive(); now += 60_000; activity.markActive(); now += 10_000
        recorder.flush()
        // 100 s of wall clock with 60 s in the background credit 40 s.
        assertEquals(listOf(40), credited)
        // A start time before the background stretch gives null, while one after the return gives
        // the 10,000 ms elapsed.
        assertNull(activity.responseMilliseconds(1_000_000L))
        assertEquals(10_000, activity.responseMilliseconds(now - 10_000))
    }
}

/** A one-note-type .apkg with two notes, the way Anki's legacy export lays it out. */
internal fun writeApkg(dir: File): File {
    // Builds a minimal Anki collection: table col holds the note types and decks as JSON, and
    // table notes holds each note's fields with its note-type id.
    val collection = File(dir, "collection.anki2")
    RawSqlite.open(collection.absolutePath).use { c ->
        c.execSQL("CREATE TABLE col (models TEXT, decks TEXT)")
        c.execSQL("CREATE TABLE notes (flds TEXT, mid INTEGER)")
        // Note type 7 names three fields in order, which the notes reference through mid 7; of the
        // two decks, one sits under a JLPT:: parent.
        c.prepare("INSERT INTO col VALUES (?, ?)").use { st ->
            RawSqlite.bindAll(
                st,
                """{"7":{"flds":[{"name":"Expression"},{"name":"Reading"},{"name":"Meaning"}]}}""",
                """{"1":{"name":"Default"},"2":{"name":"JLPT::N5 动词"}}""",
            )
            st.step()
        }
        for (f in listOf("<b>食べる</b>\u001fたべる\u001f吃", "飲む\u001fのむ\u001f喝[sound:nomu.mp3]")) {
            c.prepare("INSERT INTO notes VALUES (?, 7)").use { st -> RawSqlite.bindAll(st, f); st.step() }
        }
    }
    val apkg = File(dir, "deck.apkg")
    // The .apkg is a zip with the collection stored under the entry name collection.anki2.
    ZipOutputStream(apkg.outputStream()).use { zip ->
        zip.putNextEntry(ZipEntry("collection.anki2"))
        collection.inputStream().use { it.copyTo(zip) }
        zip.closeEntry()
    }
    return apkg
}
