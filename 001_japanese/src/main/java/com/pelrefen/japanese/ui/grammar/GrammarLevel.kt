/*
 * Lists the grammar level labels in fixed N5-to-N1 order.
 */
package com.pelrefen.japanese.ui.grammar

/** 文法等级分组（N5 ~ N1）。 */
object GrammarLevel {
    val all = listOf("N5", "N4", "N3", "N2", "N1")
}
