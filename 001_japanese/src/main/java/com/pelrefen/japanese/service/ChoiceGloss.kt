/*
 * Pairs a Word with a flag recording whether it was chosen.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.entity.Word

data class ChoiceGloss(val word: Word, val isChosen: Boolean)
