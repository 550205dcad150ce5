package com.pelrefen.japanese.domain.algorithm

/** 五段动词词尾在い/あ/え/お各段的假名，以及て形、た形的词尾。 */
data class GodanRow(
    val iRow: String, val aRow: String, val eRow: String, val oRow: String,
    val teForm: String, val taForm: String,
)
