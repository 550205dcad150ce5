/*
 * Resolves a tapped Japanese token to a dictionary result by trying sources in a fixed order and
 * returning at the first hit. The order is a particle table, then the built-in word repository
 * (exact match, longest match in the sentence, then a local base form), and finally a remote
 * lookup service. Remote responses are cached in preferences for 30 days. Any response, cached or
 * fresh, is mapped back onto a built-in entry when one of its forms matches.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.api.WordLookupResponse
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.HttpException
import kotlin.coroutines.cancellation.CancellationException

class WordLookupService(
    private val app: AppContainer
) {
    /**
     * Holds one JSON entry per looked-up string; it is only read and written through cacheKey.
     */
    private val externalCachePrefs = app.prefs(EXTERNAL_LOOKUP_CACHE_PREFS)

    /**
     * The sentence and startIndex drive the longest-match and expansion steps, while the trimmed
     * token alone drives the particle, exact and base-form checks.
     */
    suspend fun lookup(token: String, sentence: String, startIndex: Int): WordLookupResult {
        val cleanedToken = token.trim()
        if (cleanedToken.isBlank()) return WordLookupResult.NotFound("blank token")

        JapaneseParticleTable.lookup(cleanedToken)?.let {
            return WordLookupResult.Particle(it)
        }

        // Built-in dictionary: exact match first, then the longest match starting at the token.
        app.wordRepository.findWordExact(cleanedToken)?.let {
            val detail = app.wordRepository.getWordDetail(it.id)
            if (detail != null) return WordLookupResult.Builtin(detail)
        }

        // Covers taps where the token is shorter than a dictionary word beginning at the same
        // offset.
        app.wordRepository.longestMatchFrom(sentence, startIndex)?.let {
            val detail = app.wordRepository.getWordDetail(it.id)
            if (detail != null) return WordLookupResult.Builtin(detail)
        }

        // Reached only when no form of the token matched; the base form must itself match exactly.
        localDeinflectCandidate(cleanedToken)?.let { (baseForm, reason) ->
            app.wordRepository.findWordExact(baseForm)?.let { word ->
                val detail = app.wordRepository.getWordDetail(word.id)
                if (detail != null) {
                    return WordLookupResult.Builtin(
                        detail = detail,
                        origin = DeinflectOrigin(originalToken = cleanedToken, reason = reason)
                    )
                }
            }
        }

        // External lookup: cached responses are used before asking the remote service.
        for (candidate in expansionCandidates(sentence, startIndex)
            .ifEmpty { listOf(cleanedToken) }
            .distinct()
            .filter { it.length <= 20 }) {
            // Candidates run longest first. The trimmed token is used only when the offset is out
            // of range, so the 20-character filter matters mainly for it.
            readCachedExternal(candidate)?.let { return it.resultFromLookupResponse() }

            // A failed request moves on to the next shorter candidate instead of ending the
            // lookup.
            val remote = fetchRemote(candidate, sentence) ?: continue

            cacheExternal(candidate, remote)
            // Caching also under the returned text lets a later lookup of that form skip the
            // request.
            if (remote.text != candidate) {
                cacheExternal(remote.text, remote)
            }
            return remote.resultFromLookupResponse()
        }

        return WordLookupResult.NotFound("lookup miss: $cleanedToken")
    }

    /**
     * The token is already a base form when the lemma equals it, so that case yields null, as do
     * unknown words and anything other than a verb or adjective.
     */
    private fun localDeinflectCandidate(token: String): Pair<String, String>? {
        val morphs = JapaneseMorphTokenizer.analyze(token)
        val head = morphs.firstOrNull() ?: return null
        if (!head.isKnownWord) return null
        if (head.lemma == token) return null
        if (head.pos != MorphPOS.VERB && head.pos != MorphPOS.ADJECTIVE) return null
        return head.lemma to "词形还原"
    }

    /**
     * Tries kanji, then kana, then text against the repository. In both outcomes a reason from the
     * service is paired with the response text as the inflected form.
     */
    private suspend fun WordLookupResponse.resultFromLookupResponse(): WordLookupResult {
        val entity = listOfNotNull(this.kanji, this.kana, this.text)
            .firstNotNullOfOrNull { candidate -> app.wordRepository.findWordExact(candidate) }

        if (entity != null) {
            val detail = app.wordRepository.getWordDetail(entity.id)
            if (detail != null) {
                return WordLookupResult.Builtin(
                    detail = detail,
                    origin = this.deinflectReason?.let {
                        DeinflectOrigin(originalToken = this.text, reason = it)
                    }
                )
            }
        }

        return WordLookupResult.External(
            word = this.toExternal(),
            origin = this.deinflectReason?.let {
                DeinflectOrigin(originalToken = this.text, reason = it)
            }
        )
    }

    /**
     * Every exception, HTTP or otherwise, becomes null; context is at most 200 characters, or null
     * when blank.
     */
    private suspend fun fetchRemote(token: String, context: String): WordLookupResponse? {
        return try {
            val remoteContext = context.take(200).takeIf { it.isNotBlank() }
            app.apiService.lookupWord(token, remoteContext)
        } catch (e: HttpException) {
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /**
     * For example, a sentence of length 6 with startIndex 2 gives end = min(10, 6) = 6, yielding
     * substrings [2,6), [2,5), [2,4) and [2,3), longest first.
     */
    private fun expansionCandidates(sentence: String, startIndex: Int, maxLen: Int = 8): List<String> {
        if (startIndex < 0 || startIndex >= sentence.length) return emptyList()
        val end = minOf(startIndex + maxLen, sentence.length)
        return (end downTo startIndex + 1)
            .map { sentence.substring(startIndex, it) }
            .map { it.trimJapanesePunctuation() }
            .filter { it.isNotBlank() }
    }

    /**
     * A missing expires_at reads as 0 and so always counts as expired; expired entries are
     * removed, and malformed JSON yields null.
     */
    private fun readCachedExternal(token: String): WordLookupResponse? {
        val raw = externalCachePrefs.getString(cacheKey(token), null) ?: return null
        return runCatching {
            val json = JSONObject(raw)
            val expiresAt = json.optLong("expires_at", 0L)
            if (expiresAt <= System.currentTimeMillis()) {
                externalCachePrefs.edit().remove(cacheKey(token)).apply()
                null
            } else {
                json.toWordLookupResponse()
            }
        }.getOrNull()
    }

    /**
     * Overwrites any entry under the same key, restarting its 30-day window.
     */
    private fun cacheExternal(token: String, response: WordLookupResponse) {
        val expiresAt = System.currentTimeMillis() + EXTERNAL_LOOKUP_CACHE_TTL_MS
        val payload = response.toJson().put("expires_at", expiresAt)
        externalCachePrefs.edit().putString(cacheKey(token), payload.toString()).apply()
    }

    private fun cacheKey(token: String): String {
        return "external_lookup_$token"
    }

    companion object {
        private const val EXTERNAL_LOOKUP_CACHE_PREFS = "external_word_lookup_cache"
        /**
         * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which needs Long arithmetic.
         */
        private const val EXTERNAL_LOOKUP_CACHE_TTL_MS = 30L * 24L * 60L * 60L * 1000L
    }
}

/*
 * Helpers below: converts word lookup results between WordLookupResponse, ExternalLookupWord and a snake_case
 * JSON object, and trims punctuation from lookup text. toJson and toWordLookupResponse share the
 * same keys, so a response written by one can be read back by the other.
 */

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
 * "食べる"; the long-vowel mark ー is not in the set, since it belongs to the word.
 */
internal fun String.trimJapanesePunctuation(): String =
    trim { it.isWhitespace() || it in "。、！？「」『』（）()…〜・,.!?;:" }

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
        part_of_speech = optString("part_of_speech").takeIf { it.isNotBlank() && it != "null" },
        primary_meaning = optString("primary_meaning"),
        extra_meanings = extraMeaningsMap?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                array.optString(index).takeIf { it.isNotBlank() }
            }
        } ?: emptyList(),
        source = optString("source"),
        deinflect_reason = optString("deinflect_reason").takeIf { it.isNotBlank() && it != "null" }
    )
}
