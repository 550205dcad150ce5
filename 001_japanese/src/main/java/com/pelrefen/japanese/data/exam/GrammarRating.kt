/*
 * Lists the three recall ratings, each pairing a raw code with a display label.
 */
package com.pelrefen.japanese.data.exam

enum class GrammarRating(val raw: String, val label: String) {
    FORGOT("forgot", "忘了"),
    FUZZY("fuzzy", "眼熟"),
    KNOWN("known", "记得")
}
