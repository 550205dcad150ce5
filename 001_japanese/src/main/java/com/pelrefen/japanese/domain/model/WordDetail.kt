/*
 * Bundles a word entity with its meanings, examples, relations and related words; every list
 * defaults to empty, so an instance can be built from the word alone.
 */
package com.pelrefen.japanese.domain.model

import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.WordExample
import com.pelrefen.japanese.data.db.entity.WordMeaning
import com.pelrefen.japanese.data.db.entity.WordRelation

data class WordDetail(
    val word: Word,
    val meanings: List<WordMeaning> = emptyList(),
    val examples: List<WordExample> = emptyList(),
    val relations: List<WordRelation> = emptyList(),
    val relatedWords: List<Word> = emptyList(),
)
