/*
 * Lists part-of-speech kinds. isContent is true only for NOUN, VERB, ADJECTIVE, ADVERB and
 * ADNOMINAL.
 */
package com.pelrefen.japanese.service

enum class MorphPOS {
    /** Content parts of speech. */
    NOUN, VERB, ADJECTIVE, ADVERB, ADNOMINAL,
    PARTICLE, AUXILIARY, PREFIX, SUFFIX, CONJUNCTION, INTERJECTION,
    NUMBER, SYMBOL, OTHER;

    val isContent: Boolean
        get() = this == NOUN || this == VERB || this == ADJECTIVE
            || this == ADVERB || this == ADNOMINAL
}
