/*
 * Builds an ImportEntry from one already-split row by reading the surface, reading and meaning
 * columns at fixed indexes; DEFAULT uses columns 0, 1 and 2.
 */
package com.pelrefen.japanese.service

/**
 * 指定逐行（已拆分）字段的列用途，仅取需要的列重组为 [ImportEntry]，列数可不足或有冗余。
 *
 * 典型 CSV：`表层, 假名, 中文`（index 0/1/2）；字段数更多时仍只取对应列。
 */
data class ImportFieldMapping(
    val surfaceIndex: Int,
    val readingIndex: Int,
    val meaningIndex: Int
) {
    fun apply(fields: List<String>): ImportEntry {
        // A missing surface column becomes an empty string. A missing or blank reading or meaning
        // becomes null, so fields ["猫", " "] give reading null and meaning null.
        val surface = fields.getOrNull(surfaceIndex).orEmpty().trim()
        val reading = fields.getOrNull(readingIndex)?.trim()?.takeIf { it.isNotEmpty() }
        val meaning = fields.getOrNull(meaningIndex)?.trim()?.takeIf { it.isNotEmpty() }
        return ImportEntry(surface = surface, reading = reading, meaning = meaning)
    }

    companion object {
        val DEFAULT = ImportFieldMapping(surfaceIndex = 0, readingIndex = 1, meaningIndex = 2)
    }
}
