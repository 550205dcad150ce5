/*
 * Lists the answer shapes an exercise can expect; only Conjugated carries data, and a when over
 * this sealed type must cover all four cases.
 */
package com.pelrefen.japanese.service

/**
 * What answer shape an exercise/drill expects. Each variant carries the fields it needs so an
 * evaluator can't accidentally read an unrelated one (a kana drill has no form/correct pair).
 */
sealed class ExpectedAnswer {
    data object Kana : ExpectedAnswer()
    data object Kanji : ExpectedAnswer()
    data object Meaning : ExpectedAnswer()
    data class Conjugated(val form: String, val correct: String) : ExpectedAnswer()
}
