/*
 * Turns pasted spreadsheet text into import entries. parse first normalizes line endings and
 * strips a leading BOM. It then picks a delimiter from the first non-blank line, splits quoted
 * fields into rows and drops rows that are entirely blank. Each remaining row goes through one
 * field mapping: it is guessed from the first row when that row looks like a header, and otherwise
 * the default mapping is used and every row counts as data.
 */
package com.pelrefen.japanese.service

/**
 * Splits CSV / TSV copies of a spreadsheet. Pure — no platform calls.
 *
 * Understands:
 * - tab-separated, comma-, full-width-comma- and semicolon-separated files,
 * - double-quoted fields containing the delimiter, quotes or newlines (RFC-4180-ish),
 * - a header row, which is skipped only when it reads like one (see [ImportFieldGuesser]).
 */
object CsvImportParser {
    data class Result(
        val entries: List<ImportEntry>,
        val hadHeader: Boolean,
        val delimiter: Char,
        val mapping: ImportFieldMapping,
    )

    fun parse(text: String): Result {
        /**
         * CRLF is replaced before lone CR, so "\r\n" becomes one newline rather than two.
         */
        val normalized = text.replace("\r\n", "\n").replace('\r', '\n').trimStart('\uFEFF')
        if (normalized.isBlank()) {
            return Result(emptyList(), false, ',', ImportFieldMapping.DEFAULT)
        }
        val delimiter = detectDelimiter(normalized)
        /**
         * Rows whose fields are all blank are dropped before header detection, so a blank leading
         * line never counts as the header.
         */
        val rows = splitRows(normalized, delimiter).filter { row -> row.any { it.isNotBlank() } }
        if (rows.isEmpty()) {
            return Result(emptyList(), false, delimiter, ImportFieldMapping.DEFAULT)
        }
        val first = rows.first()
        val hadHeader = ImportFieldGuesser.looksLikeHeader(first)
        val mapping = if (hadHeader) ImportFieldGuesser.guess(first) else ImportFieldMapping.DEFAULT
        val body = if (hadHeader) rows.drop(1) else rows
        return Result(
            entries = body.map { mapping.apply(it) },
            hadHeader = hadHeader,
            delimiter = delimiter,
            mapping = mapping,
        )
    }

    fun detectDelimiter(text: String): Char {
        // Only the first non-blank line is checked, in a fixed priority, so "a,b\tc" picks tab.
        val firstLine = text.lineSequence().firstOrNull { it.isNotBlank() } ?: return ','
        return when {
            '\t' in firstLine -> '\t'
            ',' in firstLine -> ','
            '，' in firstLine -> '，'
            ';' in firstLine -> ';'
            else -> ','
        }
    }

    /**
     * A single-pass state machine in which a newline inside quotes stays part of the field instead
     * of ending the row.
     */
    fun splitRows(text: String, delimiter: Char): List<List<String>> {
        var rows = ArrayList<ArrayList<String>>()
        var row = ArrayList<String>()
        val field = StringBuilder()
        var inQuotes = false
        var index = 0
        while (index < text.length) {
            val char = text[index]
            when {
                inQuotes -> when {
                    // A doubled quote inside quotes yields one literal quote, and the extra
                    // index++ skips its second half.
                    char == '"' && index + 1 < text.length && text[index + 1] == '"' -> {
                        field.append('"'); index++
                    }
                    char == '"' -> inQuotes = false
                    else -> field.append(char)
                }
                // A quote opens quoted mode only at the very start of a field, so a quote after
                // other characters, even spaces, is kept as text.
                char == '"' && field.isEmpty() -> inQuotes = true
                char == delimiter -> {
                    row.add(field.toString()); field.setLength(0)
                }
                char == '\n' -> {
                    row.add(field.toString()); field.setLength(0)
                    rows.add(row); row = ArrayList()
                }
                else -> field.append(char)
            }
            index++
        }
        // The last field and row are always added, so text without a final newline keeps its last
        // row, while a final newline adds a row with one empty field that parse filters out.
        row.add(field.toString())
        rows.add(row)
        // Trimming also applies to quoted contents, so spaces inside quotes at either end are
        // lost.
        return rows.map { r -> r.map { it.trim() } }
    }
}
