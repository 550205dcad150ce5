/*
 * Tests WordRosterLoader with three lambdas as its data sources. One returns the words for the
 * requested ids and records each request, one returns the progress rows, and one returns the ids
 * answered wrong last time. The first test expects a single batched lookup of the distinct ids in
 * first-seen order, and rows in that order without the unknown id. The second test expects an
 * empty roster to call none of the sources.
 */
package com.pelrefen.japanese.ui.roster

import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.service.MasteryTier
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class WordRosterLoaderTest {

    private fun word(id: Long, kana: String) = Word(
        id = id, jlptLevel = "N5", kanji = null, kana = kana, romaji = "", primaryMeaning = "词",
        partOfSpeech = "名", chineseTrap = null, memoryHook = null, audioUrl = null,
        strokeData = null, frequency = null, jlptFrequency = null,
    )

    @Test
    fun rosterLoadsTheMasteryOfItsIdsInRosterOrder() = runBlocking {
        val words = listOf(word(1, "いぬ"), word(2, "ねこ"), word(3, "とり"))
        val asked = mutableListOf<List<Long>>()
        val loader = WordRosterLoader(
            wordsByIds = { ids -> asked += ids; words.filter { it.id in ids } },
            allProgress = { listOf(GuestWordProgress(wordId = 2, status = "learning", repetitions = 1)) },
            lastWrongIds = { setOf(2L) },
        )

        val rows = loader.load(listOf(3, 1, 3, 2, 99))

        // Duplicates are dropped, the missing id 99 is skipped, and the roster order is kept.
        assertEquals(listOf(3L, 1L, 2L), rows.map { it.word.id })
        // The single request still holds 99. Duplicates are removed before the lookup, while the
        // unknown id is dropped only because no word comes back for it.
        assertEquals(listOf(listOf(3L, 1L, 2L, 99L)), asked)
        // Words without progress are not learned; word 2, missed last time, is still learning.
        assertEquals(MasteryTier.NOT_LEARNED, rows[0].badge.tier)
        assertEquals(MasteryTier.NOT_LEARNED, rows[1].badge.tier)
        // Word 2 has a progress row with status learning and is in the last-wrong set, so the test
        // expects tier LEARNING together with that tier's label.
        assertEquals(MasteryTier.LEARNING, rows[2].badge.tier)
        assertEquals(MasteryTier.LEARNING.label, rows[2].badge.label)
    }

    @Test
    fun emptyRosterAsksNothing() = runBlocking {
        var calls = 0
        // All three lambdas bump the same counter, so a count of zero after loading shows that no
        // source was called.
        val loader = WordRosterLoader({ calls++; emptyList() }, { calls++; emptyList() }, { calls++; emptySet() })
        assertEquals(emptyList(), loader.load(emptyList()))
        assertEquals(0, calls)
    }
}
