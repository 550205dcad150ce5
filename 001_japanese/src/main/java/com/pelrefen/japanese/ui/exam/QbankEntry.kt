/*
 * Describes where the question bank starts: a question set with a required limit, filtered by
 * optional bank, section, mondaiNo and paperId, or a list of one kind.
 */
package com.pelrefen.japanese.ui.exam

import com.pelrefen.japanese.data.exam.QbankListKind
import com.pelrefen.japanese.data.exam.QbankMode
import java.io.Serializable

/**
 * Serializable entry point into the question bank: either a set of questions in a given
 * [QbankMode] or a list of a given [QbankListKind].
 */
sealed interface QbankEntry : Serializable {
    data class Questions(
        val bank: String?,
        val mode: QbankMode,
        val section: String? = null,
        val mondaiNo: Int? = null,
        val paperId: Int? = null,
        val limit: Int,
    ) : QbankEntry

    data class ListKind(val kind: QbankListKind, val bank: String? = null, val limit: Int? = null) : QbankEntry

    /**
     * True only for a Questions entry in MOCK mode, so a ListKind entry is never mock.
     */
    val isMock: Boolean
        get() = this is Questions && mode == QbankMode.MOCK
}
