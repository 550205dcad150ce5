/*
 * Converts word lookup results between WordLookupResponse, ExternalLookupWord and a snake_case
 * JSON object, and trims punctuation from lookup text. toJson and toWordLookupResponse share the
 * same keys, so a response written by one can be read back by the other.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.api.WordLookupResponse
import org.json.JSONArray
import org.json.JSONObject

internal fun WordLookupResponse.toExternal(): ExternalLookupWord = ExternalLookupWord(
    text = text,
    kanji = kanji,
    kana = kana,
    romaji = romaji,
    partOfSpeech = partOfSpeech,
    primaryMeaning = primaryMeaning,
    extraMeanings = extraMeanings,
    source = source,
    deinflectReason = deinflectReason
)

/**
 * Only leading and trailing characters are removed, never interior ones, so "「食べる。」" becomes
 * "食べる"; the set includes the long-vowel mark ー, so a trailing ー is stripped too.
 */
internal fun String.trimJapanesePunctuation(): String =
    trim { it.isWhitespace() || it in "。、！？「」『』（）()…ー〜・,.!?;:" }

/**
 * extraMeanings is wrapped in a JSONArray so toWordLookupResponse can read it back as an array.
 */
internal fun WordLookupResponse.toJson(): JSONObject = JSONObject()
    .put("text", text)
    .put("kanji", kanji)
    .put("kana", kana)
    .put("romaji", romaji)
    .put("part_of_speech", partOfSpeech)
    .put("primary_meaning", primaryMeaning)
    .put("extra_meanings", JSONArray(extraMeanings))
    .put("source", source)
    .put("deinflect_reason", deinflectReason)

/**
 * Missing required strings come back as empty strings, and optional fields that are missing, blank
 * or the text "null" come back as null.
 */
internal fun JSONObject.toWordLookupResponse(): WordLookupResponse {
    // A missing or non-array extra_meanings gives an empty list, and blank entries are dropped.
    val extraMeaningsMap = optJSONArray("extra_meanings")
    return WordLookupResponse(
        text = optString("text"),
        kanji = optString("kanji").takeIf { it.isNotBlank() && it != "null" },
        kana = optString("kana"),
        romaji = optString("romaji").takeIf { it.isNotBlank() && it != "null" },
        partOfSpeech = optString("part_of_speech").takeIf { it.isNotBlank() && it != "null" },
        primaryMeaning = optString("primary_meaning"),
        extraMeanings = extraMeaningsMap?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                array.optString(index).takeIf { it.isNotBlank() }
            }
        } ?: emptyList(),
        source = optString("source"),
        deinflectReason = optString("deinflect_reason").takeIf { it.isNotBlank() && it != "null" }
    )
}
