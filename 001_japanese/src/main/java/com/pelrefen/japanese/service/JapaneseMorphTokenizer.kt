/*
 * Morphological analysis of Japanese text with Kuromoji and its IPADIC dictionary. Each Kuromoji
 * token becomes a MorphToken: surface, hiragana reading, dictionary form, a coarse part of speech,
 * the IPADIC part-of-speech levels joined by commas, proper-noun and known-word flags, and the
 * character range in the input. The dictionary is loaded once, on first use.
 */
package com.pelrefen.japanese.service

import com.atilika.kuromoji.ipadic.Token
import com.atilika.kuromoji.ipadic.Tokenizer

object JapaneseMorphTokenizer {
    /** Kuromoji 的 Tokenizer 线程安全，全局共用一个。 */
    private val tokenizer: Tokenizer by lazy { Tokenizer() }

    fun analyze(text: String): List<MorphToken> {
        if (text.isEmpty()) return emptyList()
        return tokenizer.tokenize(text).map { it.toMorphToken() }
    }

    /** 片假名转平假名；长音符 ー 与其余字符原样保留。 */
    fun katakanaToHiragana(text: String): String = buildString(text.length) {
        for (c in text) append(if (c in '\u30A1'..'\u30F6') c - 0x60 else c)
    }

    private fun Token.toMorphToken(): MorphToken {
        val levels = listOf(partOfSpeechLevel1, partOfSpeechLevel2, partOfSpeechLevel3, partOfSpeechLevel4)
        val pos = coarsePos(partOfSpeechLevel1, partOfSpeechLevel2)
        val base = baseForm?.takeIf { it.isNotEmpty() && it != "*" } ?: surface
        val reading = reading?.takeIf { it.isNotEmpty() && it != "*" && pos != MorphPOS.SYMBOL }
        return MorphToken(
            surface = surface,
            reading = reading?.let(::katakanaToHiragana),
            lemma = base,
            pos = pos,
            posDetail = levels.filter { !it.isNullOrEmpty() && it != "*" }.joinToString(","),
            isProperNoun = partOfSpeechLevel2 == "固有名詞",
            isKnownWord = isKnown,
            range = position until position + surface.length,
        )
    }

    private fun coarsePos(level1: String?, level2: String?): MorphPOS = when (level1) {
        "名詞" -> when (level2) {
            "数" -> MorphPOS.NUMBER
            "接尾" -> MorphPOS.SUFFIX
            else -> MorphPOS.NOUN
        }
        "動詞" -> MorphPOS.VERB
        "形容詞" -> MorphPOS.ADJECTIVE
        "副詞" -> MorphPOS.ADVERB
        "連体詞" -> MorphPOS.ADNOMINAL
        "助詞" -> MorphPOS.PARTICLE
        "助動詞" -> MorphPOS.AUXILIARY
        "接頭詞" -> MorphPOS.PREFIX
        "接続詞" -> MorphPOS.CONJUNCTION
        "感動詞", "フィラー" -> MorphPOS.INTERJECTION
        "記号" -> MorphPOS.SYMBOL
        else -> MorphPOS.OTHER
    }
}
