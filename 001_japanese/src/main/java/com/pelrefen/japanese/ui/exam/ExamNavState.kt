/*
 * Passes exam and grammar session data between screens through a process-wide singleton: one
 * screen writes the fields before navigating, the next reads them, and nothing here resets them.
 */
package com.pelrefen.japanese.ui.exam

import com.pelrefen.japanese.data.exam.QbankFinishResult

/**
 * Estado compartido en memoria entre las pantallas del examen.
 */
object ExamNavState {
    var practiceEntry: QbankEntry? = null
    var finishResult: QbankFinishResult? = null
    /**
     * Zero until a finished session's total is stored.
     */
    var finishTotal: Int = 0
    var finishBank: String? = null
    var bankName: String = ""

    /** Modo y nivel de la sesión de gramática actual. */
    var grammarStudyMode: String = "study"
    /**
     * Null means no level is set.
     */
    var grammarStudyLevel: String? = null

    /** Ids planificados para la sesión de gramática; vacío por defecto. */
    var grammarPlannedIds: List<Long> = emptyList()

    /** Título del punto gramatical de la sesión actual; vacío por defecto. */
    var grammarPointTitle: String = ""

    /** Título del cluster de la sesión actual; vacío por defecto. */
    var grammarClusterTitle: String = ""
}
