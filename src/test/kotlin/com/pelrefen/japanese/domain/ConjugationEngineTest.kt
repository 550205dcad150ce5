/*
 * Tests ConjugationEngine on Word values built by verb(), where the part-of-speech string decides
 * the group. In these cases a trailing 1 behaves as godan, 2 as ichidan and 3 as irregular. form()
 * unwraps the single-form result, and conjugate() is expected to return one entry per
 * ConjugationForm for a verb and nothing for a noun.
 */
package com.pelrefen.japanese.domain

import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.domain.algorithm.ConjugationEngine
import com.pelrefen.japanese.domain.algorithm.ConjugationForm
import com.pelrefen.japanese.domain.algorithm.VerbGroup
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ConjugationEngineTest {

    /**
     * Only kanji, kana and partOfSpeech affect these results; the other fields are blank or null.
     */
    private fun verb(kanji: String?, kana: String, pos: String) = Word(
        jlptLevel = "N5", kanji = kanji, kana = kana, romaji = "", primaryMeaning = "词",
        partOfSpeech = pos, chineseTrap = null, memoryHook = null, audioUrl = null,
        strokeData = null, frequency = null, jlptFrequency = null,
    )

    /**
     * The !! throws NullPointerException when the engine gives null for the form.
     */
    private fun form(word: Word, form: ConjugationForm) = ConjugationEngine.conjugateSingleForm(word, form)!!

    @Test
    fun godanIchidanAndIrregularVerbsConjugate() {
        val kaku = verb("書く", "かく", "他動1")
        assertEquals("かきます", form(kaku, ConjugationForm.MASU).kana)
        assertEquals("書きます", form(kaku, ConjugationForm.MASU).kanji)
        assertEquals("かいて", form(kaku, ConjugationForm.TE).kana)
        assertEquals("かかない", form(kaku, ConjugationForm.NAI).kana)

        // 行く is expected to give いって, not the いいて that the regular く rule gives.
        assertEquals("いって", form(verb("行く", "いく", "自動1"), ConjugationForm.TE).kana)

        val taberu = verb("食べる", "たべる", "他動2")
        assertEquals("たべない", form(taberu, ConjugationForm.NAI).kana)
        assertEquals("食べた", form(taberu, ConjugationForm.TA).kanji)

        // With a null kanji only the kana form is checked.
        assertEquals("します", form(verb(null, "する", "他動3"), ConjugationForm.MASU).kana)
        assertEquals("こない", form(verb("来る", "くる", "自動3"), ConjugationForm.NAI).kana)
    }

    @Test
    fun nonVerbsGiveNothing() {
        // "形動" has no verb group, while "他動2" maps to ICHIDAN.
        assertNull(ConjugationEngine.verbGroup("形動"))
        assertEquals(VerbGroup.ICHIDAN, ConjugationEngine.verbGroup("他動2"))
        val noun = verb("本", "ほん", "名")
        assertTrue(ConjugationEngine.conjugate(noun).isEmpty())
        assertNull(ConjugationEngine.conjugateSingleForm(noun, ConjugationForm.TE))
        assertEquals(ConjugationForm.entries.size, ConjugationEngine.conjugate(verb("書く", "かく", "他動1")).size)
    }
}
