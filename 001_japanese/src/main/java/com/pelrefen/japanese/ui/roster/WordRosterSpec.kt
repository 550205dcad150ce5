/*
 * Describes a titled list of word ids, with an optional note and study label.
 */
package com.pelrefen.japanese.ui.roster

data class WordRosterSpec(
    val id: String,
    val title: String,
    val note: String? = null,
    val ids: List<Long>,
    val studyLabel: String? = null,
)
