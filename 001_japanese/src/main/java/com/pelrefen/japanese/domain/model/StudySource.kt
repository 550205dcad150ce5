/*
 * Identifies a study session's word source by JLPT level, pack id or list id.
 */
package com.pelrefen.japanese.domain.model

/**
 * The study entry sources: a JLPT level, a word pack, or a word list.
 */
sealed class StudySource {
    data class Jlpt(val level: JLPTLevel) : StudySource()
    data class Pack(val packId: Long) : StudySource()
    data class WordListSource(val listId: Long) : StudySource()

    /**
     * Null for Pack and WordListSource, so levelCode is null for them too.
     */
    val jlptLevel: JLPTLevel? get() = (this as? Jlpt)?.level
    val levelCode: String? get() = jlptLevel?.code
}
