/*
 * One imported row: a required surface with an optional reading and meaning.
 */
package com.pelrefen.japanese.service

/** One parsed import record. */
data class ImportEntry(
    val surface: String,
    val reading: String? = null,
    val meaning: String? = null,
) {
    val isBlank: Boolean get() = surface.isBlank()
}
