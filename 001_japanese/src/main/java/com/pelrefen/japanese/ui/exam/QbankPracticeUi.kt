/*
 * Holds the whole state of a past-paper practice screen as one immutable value: session data, the
 * current question, the answer phase, panel toggles, timer and finish outcome. Derived getters
 * read `questions` at `index` to find the current item and its passage. `sheetCell` and
 * `orderedExplainOptions` turn the stored answers and `chosen` into answer-sheet marks and
 * explanation order.
 */
package com.pelrefen.japanese.ui.exam

import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.QbankAnswerResult
import com.pelrefen.japanese.data.exam.QbankConfidence
import com.pelrefen.japanese.data.exam.QbankErrorReason
import com.pelrefen.japanese.data.exam.QbankExplain
import com.pelrefen.japanese.data.exam.QbankExplainOption
import com.pelrefen.japanese.data.exam.QbankFinishResult
import com.pelrefen.japanese.data.exam.QbankPassage
import com.pelrefen.japanese.data.exam.QbankQuestion
import com.pelrefen.japanese.data.exam.QbankQuestionMeta
import kotlin.comparisons.compareBy

/**
 * 真题练习页的 UI 状态。
 */
data class QbankPracticeUi(
    val state: ExamLoadState = ExamLoadState.Loading,
    val quotaHint: String? = null,

    val sessionId: Int = 0,
    val isMock: Boolean = false,
    val bankName: String = "",
    val paperTitle: String? = null,
    val questions: List<QbankQuestion> = emptyList(),
    val passages: Map<String, QbankPassage> = emptyMap(),
    val lockedCount: Int = 0,
    val total: Int = 0,
    val index: Int = 0,

    val phase: PracticePhase = PracticePhase.CHOOSING,
    val chosen: Int? = null,
    val confidence: QbankConfidence? = null,
    val result: QbankAnswerResult? = null,
    val errorReason: QbankErrorReason? = null,
    /** question_id → 作答 */
    val answers: Map<Int, LocalAnswer> = emptyMap(),
    val submitting: Boolean = false,

    val passageOpen: Boolean = true,
    val passageCnOpen: Boolean = false,
    val explainDetailOpen: Boolean = false,
    val intensive: Boolean = false,
    val scratch: String = "",
    val favorited: Boolean = false,
    val note: String = "",
    val reported: Boolean = false,
    val reportStatus: String = "",
    val reportReply: String = "",

    val timed: Boolean = false,
    val budgetSec: Int = 0,
    val timeText: String = "",
    val timeWarn: Boolean = false,
    val timeUp: Boolean = false,

    val finishResult: QbankFinishResult? = null,
    val toast: String? = null,
    val shouldDismiss: Boolean = false,

    /** 题型标签，可为空 */
    val kindLabel: String? = null,
) {
    val current: QbankQuestion? get() = questions.getOrNull(index)
    /**
     * Passages are keyed by the string form of `passageId`, so the numeric id is converted before
     * lookup.
     */
    val currentPassage: QbankPassage? get() = current?.passageId?.let { passages[it.toString()] }
    /**
     * With an empty question list this is true, since `index >= -1` always holds.
     */
    val isLast: Boolean get() = index >= questions.size - 1
    val isFirst: Boolean get() = index == 0

    /** 音频标题：题库名 · 大题标签，缺省时用兜底文案 */
    val audioTitle: String
        get() = "${bankName.ifEmpty { "真题" }} · ${current?.mondaiLabel?.takeIf { it.isNotEmpty() } ?: "听力"}"

    /** 下一步按钮文案 */
    val nextLabel: String
        get() = when {
            // Mock sessions show a submit label on the last question instead of a results label.
            isMock -> if (isLast) "交卷" else "下一题"
            !isLast -> "下一题"
            // On the last question of a non-mock run, a positive `sessionId` offers results;
            // otherwise the label is plain completion.
            sessionId > 0 -> "看结果"
            else -> "完成"
        }

    val reportStatusLabel: String
        get() = if (reportStatus.isEmpty()) "已报错，我们在核" else QbankQuestionMeta.statusLabel(reportStatus)

    fun sheetCell(q: QbankQuestion): SheetCell {
        val a = answers[q.id] ?: return SheetCell.TODO
        // In mock mode any stored answer counts as answered, and correctness is not revealed.
        if (isMock) return SheetCell.ANSWERED
        val r = a.result ?: return SheetCell.TODO
        if (!r.correct) return SheetCell.WRONG
        // A correct answer marked GUESS is shown as LUCKY rather than RIGHT.
        return if (a.confidence == QbankConfidence.GUESS) SheetCell.LUCKY else SheetCell.RIGHT
    }

    /** 解析选项排序：选错的那项在前，其次正确项，其余在后；同级按选项序号 */
    fun orderedExplainOptions(explain: QbankExplain): List<QbankExplainOption> {
        // With nothing chosen, 0 is used as the chosen option number.
        val mine = chosen ?: 0
        return explain.options.orEmpty().sortedWith(
            compareBy<QbankExplainOption> { rank(mine, it) }.thenBy { it.i }
        )
    }

    /**
     * Example: options 1 (correct), 2 and 3 with chosen 3 get ranks 1, 2 and 0, so they are
     * ordered 3, 1, 2.
     */
    private fun rank(mine: Int, o: QbankExplainOption): Int =
        if (o.i == mine && !o.ok) 0 else if (o.ok) 1 else 2
}
