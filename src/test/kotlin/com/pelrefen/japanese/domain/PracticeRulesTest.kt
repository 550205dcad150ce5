/*
 * Checks the builders and matchers behind practice questions. It covers fill-in-the-blank and
 * word-order puzzles made from a sentence, grammar cloze blanks with their distractors, and the
 * JLPT score estimate. It also covers trap-word highlighting in text, answer matching for scene
 * phrases, and the prompt that offers reviews from other levels. Each test calls the rules
 * directly; the last one keeps its snooze state in an in-memory key-value store that its calls
 * share.
 */
package com.pelrefen.japanese.domain

import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.domain.algorithm.GrammarCloze
import com.pelrefen.japanese.domain.algorithm.JapaneseSentenceTokenizer
import com.pelrefen.japanese.domain.model.JLPTLevel
import com.pelrefen.japanese.domain.model.JLPTScoreEstimate
import com.pelrefen.japanese.domain.model.LevelDueCount
import com.pelrefen.japanese.domain.model.OtherLevelReviewPrompt
import com.pelrefen.japanese.domain.model.ScenePhraseAnswer
import com.pelrefen.japanese.domain.model.ScenePhraseAnswerSegment
import com.pelrefen.japanese.domain.model.ScenePhraseCard
import com.pelrefen.japanese.domain.model.TrapHighlighter
import com.pelrefen.japanese.platform.MapKeyValueStore
import java.time.LocalDate
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PracticeRulesTest {

    @Test
    fun fillBlankMasksTheTargetAndPuzzleShufflesTheTokens() {
        val question = JapaneseSentenceTokenizer.createFillBlank("私は本を読んだ。", "本")!!
        // The target 本 is replaced by three full-width underscores; a target that is absent from
        // the sentence gives null.
        assertEquals("私は＿＿＿を読んだ。", question.displaySentence)
        assertEquals("本", question.answer)
        assertNull(JapaneseSentenceTokenizer.createFillBlank("私は本を読んだ。", "猫"))

        // A fixed seed makes the shuffle repeatable, so the test can assert that the order differs
        // from the correct one.
        val puzzle = JapaneseSentenceTokenizer.createPuzzle("私は本を読んだ。", Random(7))
        // Sorting both lists shows that the shuffle is a permutation, with no token added or lost.
        assertEquals(puzzle.correctOrder.sorted(), puzzle.shuffledTokens.sorted())
        assertNotEquals(puzzle.correctOrder, puzzle.shuffledTokens)
    }

    @Test
    fun grammarClozeBlanksTheSpanAndSkipsDistractorsInTheSentence() {
        val cloze = GrammarCloze.build("雨が降っているのに出かけた。", "虽然下雨还是出门了", 7, 9)!!
        assertEquals("雨が降っている［　　］出かけた。", cloze.question)
        assertEquals("のに", cloze.answer)
        // This sentence and span give null.
        assertNull(GrammarCloze.build("のにだ", "", 0, 2))

        val pool = listOf(
            GrammarCloze.Candidate(1, "〜のに（逆接）"), GrammarCloze.Candidate(2, "ている"),
            GrammarCloze.Candidate(3, "ながら"), GrammarCloze.Candidate(4, "ので"),
        )
        // Candidate 1 is a form of the answer のに itself and candidate 2's ている occurs in the
        // sentence, so only 3 and 4 remain as distractors, in pool order.
        val picked = GrammarCloze.pickDistractors(cloze.sentence, "のに", pool)
        assertEquals(listOf(3, 4), picked.map { it.id })
    }

    @Test
    fun scoreEstimateWeighsMasteryAndAccuracy() {
        // Level 4 with mastery 50, accuracy 80 and 60 items done estimates 112 against a pass line
        // of 90 at medium confidence; the same figures with only 19 done yield no estimate at all.
        val estimate = JLPTScoreEstimate.estimate(level = 4, mastery = 50.0, accuracy = 80.0, done = 60)!!
        assertEquals(112, estimate.score)
        assertEquals(90, estimate.passLine)
        assertEquals(JLPTScoreEstimate.Confidence.MEDIUM, estimate.confidence)
        assertNull(JLPTScoreEstimate.estimate(level = 4, mastery = 50.0, accuracy = 80.0, done = 19))
    }

    @Test
    fun trapHighlighterPrefersTheLongerSurface() {
        fun w(id: Long, kanji: String?, kana: String) = Word(
            id = id, jlptLevel = "N5", kanji = kanji, kana = kana, romaji = "", primaryMeaning = "",
            partOfSpeech = "名", chineseTrap = "x", memoryHook = null, audioUrl = null, strokeData = null,
            frequency = null, jlptFrequency = null,
        )
        // Word 3 has kana only and no kanji, and its の produces no highlighted match.
        val surfaces = TrapHighlighter.surfaces(listOf(w(1, "大丈夫", "だいじょうぶ"), w(2, "丈夫", "じょうぶ"), w(3, null, "の")))
        val text = "大丈夫の丈夫"
        val matches = TrapHighlighter.matches(text, surfaces)
        // 大丈夫 is matched whole as word 1, so the 丈夫 inside it is not matched again; only the later
        // standalone 丈夫 maps to word 2.
        assertEquals(listOf(1L, 2L), matches.map { it.wordId })
        // segments cuts the text into consecutive runs, each paired with whether it is
        // highlighted.
        assertEquals(listOf("大丈夫" to true, "の" to false, "丈夫" to true), TrapHighlighter.segments(text, matches))
    }

    @Test
    fun scenePhraseAnswerAcceptsKanaAndSegmentReadings() {
        val card = ScenePhraseCard(
            uid = 1, id = "p1", kind = "phrase", zh = "请给我水", words = emptyList(), ja = "水を下さい",
            romaji = "mizu o kudasai", audio = null, context = null, answerKana = "みずをください",
            answerSegments = listOf(
                ScenePhraseAnswerSegment("水", listOf("みず")), ScenePhraseAnswerSegment("を", emptyList()),
                ScenePhraseAnswerSegment("下さい", listOf("ください")),
            ),
        )
        // Katakana input and a trailing 。 are accepted against answerKana.
        assertTrue(ScenePhraseAnswer.matches("ミズヲクダサイ。", card))
        // The kanji 水 of one segment mixed with the kana reading of 下さい also matches.
        assertTrue(ScenePhraseAnswer.matches("水をください", card))
        // A wrong particle fails even though the rest matches, and punctuation alone never counts
        // as an answer.
        assertFalse(ScenePhraseAnswer.matches("水がください", card))
        assertFalse(ScenePhraseAnswer.matches("。", card))
    }

    @Test
    fun otherLevelPromptSkipsSnoozedLevelsAndAsksOncePerDay() {
        val prefs = MapKeyValueStore()
        val today = LocalDate.of(2026, 4, 1)
        val counts = listOf(LevelDueCount(JLPTLevel.N4, 5), LevelDueCount(JLPTLevel.N3, 12), LevelDueCount(JLPTLevel.N2, 3))
        // N4 is offered first although N3 has more due words, so the choice is not by largest
        // count.
        assertEquals(JLPTLevel.N4, OtherLevelReviewPrompt.next(counts, prefs, today)!!.level)
        OtherLevelReviewPrompt.snooze(prefs, JLPTLevel.N4, today)
        // Once N4 is snoozed, nothing at all is offered for the rest of that day.
        assertNull(OtherLevelReviewPrompt.next(counts, prefs, today))
        // The next day N4 is offered again, with the remaining levels listed as others in their
        // original order.
        val tomorrow = OtherLevelReviewPrompt.next(counts, prefs, today.plusDays(1))!!
        assertEquals(JLPTLevel.N4, tomorrow.level)
        assertEquals(listOf(JLPTLevel.N3, JLPTLevel.N2), tomorrow.others.map { it.level })
    }
}
