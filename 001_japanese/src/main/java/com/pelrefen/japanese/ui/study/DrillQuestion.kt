/*
 * Holds one multiple-choice conjugation drill item, with its answer and option index; each
 * instance gets a fresh random id unless given one.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.domain.algorithm.ConjugationForm
import java.util.UUID

data class DrillQuestion(
    val id: String = UUID.randomUUID().toString(),
    val word: Word,
    val targetForm: ConjugationForm,
    val correctAnswer: String,
    val options: List<String>,
    val correctIndex: Int,
    val ruleExplanation: String,
)
