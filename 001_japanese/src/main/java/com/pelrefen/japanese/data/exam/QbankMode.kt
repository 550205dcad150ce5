/*
 * Lists the practice modes, each carrying its lowercase string form in raw.
 */
package com.pelrefen.japanese.data.exam

/** 做题模式。 */
enum class QbankMode(val raw: String) {
    RANDOM("random"),
    EXAM("exam"),
    MOCK("mock"),
    WEAK("weak"),
}
