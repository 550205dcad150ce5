/*
 * Holds the home screen state; when an instance is built without them, the days left and exam
 * label are computed by JlptCountdown.
 */
package com.pelrefen.japanese.ui.exam

import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.QbankBanksHome

data class QbankHomeUi(
    val state: ExamLoadState = ExamLoadState.Loading,
    val home: QbankBanksHome? = null,
    val daysLeft: Int = JlptCountdown.daysLeft(),
    val examLabel: String = JlptCountdown.label(),
)
