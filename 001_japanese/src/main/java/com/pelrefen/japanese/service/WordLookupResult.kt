/*
 * Outcome of a word lookup: a built-in or external entry, each with an optional deinflection
 * origin, a particle, or not found with debug text.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.domain.model.WordDetail

sealed interface WordLookupResult {
    data class Builtin(
        val detail: WordDetail,
        val origin: DeinflectOrigin? = null,
    ) : WordLookupResult
    data class External(
        val word: ExternalLookupWord,
        val origin: DeinflectOrigin? = null,
    ) : WordLookupResult
    data class Particle(val particle: JapaneseParticle) : WordLookupResult
    data class NotFound(val debug: String = "") : WordLookupResult
}
