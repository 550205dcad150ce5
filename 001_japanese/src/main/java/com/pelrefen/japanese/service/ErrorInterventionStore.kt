/*
 * Decides, after a wrong answer with a diagnostic error type, whether to queue a pending follow-up
 * exercise for that word, then moves that exercise to a retry, to done or to dismissed.
 * recordError takes the caller's history rows, keeps wrong answers of the same type, counts them
 * and their distinct ISO weeks against per-type thresholds, and stores at most one pending row
 * through the DAO. dueToday and dueCount read rows by the injected date. resolve changes only
 * pending rows, and it counts correct days from logs through correctDays. Dates come from the
 * injectable today clock, while stored timestamps use the system clock.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.dao.ErrorInterventionDao
import com.pelrefen.japanese.data.db.dao.ReviewLogErrorRow
import com.pelrefen.japanese.data.db.entity.ErrorIntervention
import com.pelrefen.japanese.domain.model.ErrorType
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.IsoFields
import java.util.UUID

/**
 * 分析后干预作业的决策器。
 *
 * 诊断型错误答错时：若满足按错型设定的复现阈值，或同错型错误分布在至少 [STABLE_WEAKNESS_WEEKS]
 * 个 ISO 周（稳定弱点），入队一条 pending 干预；**每词同一错型（及混淆词）同一时间只保留一个待办**。
 * 干预走普通练习链路（日志 ref=intervention:<uuid>），在不同日期做对 [PASSES_REQUIRED] 次后毕业。
 */
class ErrorInterventionStore(
    private val dao: ErrorInterventionDao,
    private val today: () -> LocalDate = { LocalDate.now() },
) {
    /** 一条解析过的历史错误。 */
    private data class ErrorRecord(val day: LocalDate, val errorType: ErrorType?, val userAnswer: String?)

    suspend fun dueToday(limit: Int): List<ErrorIntervention> = dao.due(today().toString(), limit)

    suspend fun dueCount(): Int = dao.dueCount(today().toString())

    suspend fun recordError(
        wordId: Long,
        errorType: ErrorType?,
        confusableWordId: Long?,
        history: List<ReviewLogErrorRow>,
        historyIncludesCurrent: Boolean = false,
        reverseHistory: List<ReviewLogErrorRow> = emptyList(),
    ): ErrorIntervention? {
        if (errorType == null || !errorType.isDiagnostic) return null
        /**
         * An existing pending row for the same word, error type and confusable word stops a second
         * one, so repeated errors never stack duplicate tasks.
         */
        if (dao.pendingForError(wordId, errorType.rawValue, confusableWordId) != null) return null

        val todayDate = today()
        val sinceDate = todayDate.minusDays(HISTORY_DAYS.toLong())
        val confusionSince = todayDate.minusDays(CONFUSION_WINDOW_DAYS.toLong())
        val records = history.filter { it.verdict == "wrong" }.mapNotNull { it.toRecord() }.filter {
            it.errorType == errorType && !it.day.isBefore(sinceDate)
        }

        /**
         * When history lacks the current error, it counts as one extra occurrence and its week is
         * added. For example, two earlier reading errors plus this one reach the threshold of 3.
         */
        val implicitCount = if (historyIncludesCurrent) 0 else 1
        val weeks = (records.map { it.day.isoWeekKey() } + if (historyIncludesCurrent) emptyList() else listOf(todayDate.isoWeekKey())).toSet()
        val shouldIntervene = when (errorType) {
            ErrorType.CHINESE_TRANSFER -> true
            // Reading needs both count and spread: three errors inside a single ISO week fail
            // because READING_MIN_WEEKS is 2.
            ErrorType.READING -> records.size + implicitCount >= READING_REPEAT_THRESHOLD && weeks.size >= READING_MIN_WEEKS
            ErrorType.SYNONYM_CONFUSION -> {
                // Synonym confusion counts only errors from the last 14 days. It adds same-type
                // wrong answers from reverseHistory in that window, so one forward hit plus the
                // current error already reaches 2.
                val forwardHits = records.count { !it.day.isBefore(confusionSince) }
                val reverseHits = reverseHistory
                    .filter { it.verdict == "wrong" }
                    .mapNotNull { it.toRecord() }
                    .count { it.errorType == errorType && !it.day.isBefore(confusionSince) }
                forwardHits + reverseHits + implicitCount >= SYNONYM_REPEAT_THRESHOLD
            }
            ErrorType.KANJI_CONFUSION -> records.size + implicitCount >= KANJI_REPEAT_THRESHOLD
            else -> false
        }
        /**
         * Even when the per-type rule fails, errors spread over three or more distinct ISO weeks
         * within the 60-day history still queue a row.
         */
        val shouldRecordWeakness = shouldIntervene || weeks.size >= STABLE_WEAKNESS_WEEKS
        if (!shouldRecordWeakness) return null

        val now = OffsetDateTime.now().toString()
        val intervention = ErrorIntervention(
            uuid = UUID.randomUUID().toString(),
            wordId = wordId,
            confusableWordId = confusableWordId,
            errorType = errorType.rawValue,
            dueDate = todayDate.plusDays(DUE_OFFSET_DAYS).toString(),
            status = "pending",
            attempts = 0,
            createdAt = now,
            updatedAt = now,
        )
        dao.upsert(intervention)
        return intervention
    }

    /**
     * 作业结果：正确推进「不同日期复现」进度，错误短间隔重排（累计 [MAX_ATTEMPTS] 次错误后 dismissed）。
     * 找不到或已非 pending 的 uuid 静默忽略。
     */
    suspend fun resolve(uuid: String, correct: Boolean) {
        val item = dao.byUuid(uuid) ?: return
        if (item.status != "pending") return
        val today = today()
        val now = OffsetDateTime.now().toString()
        // Wrong answers bump attempts. The first and second reschedule the task two days out, and
        // the third dismisses it.
        val updated = if (!correct) {
            val attempts = item.attempts + 1
            if (attempts >= MAX_ATTEMPTS) {
                item.copy(status = "dismissed", attempts = attempts, resolvedAt = now, updatedAt = now)
            } else {
                item.copy(dueDate = today.plusDays(RETRY_OFFSET_DAYS).toString(), attempts = attempts, resolvedAt = null, updatedAt = now)
            }
        } else {
            // 「不同日期做对 N 次」按日志日期去重计数。
            val days = correctDays(item)
            // Only correct answers already in the logs count. Done needs two distinct local dates;
            // otherwise the task comes back tomorrow with attempts unchanged.
            if (days >= PASSES_REQUIRED) {
                item.copy(status = "done", resolvedAt = now, updatedAt = now)
            } else {
                item.copy(dueDate = today.plusDays(DUE_OFFSET_DAYS).toString(), resolvedAt = null, updatedAt = now)
            }
        }
        dao.upsert(updated)
    }

    /**
     * 只读过、没有作答的干预卡：按已读结案（done），不计入「不同日期做对」进度。
     * 找不到或已非 pending 的 uuid 静默忽略。
     */
    suspend fun acknowledgeReading(uuid: String) {
        val item = dao.byUuid(uuid) ?: return
        if (item.status != ErrorIntervention.STATUS_PENDING) return
        val now = OffsetDateTime.now().toString()
        dao.resolve(uuid, ErrorIntervention.STATUS_DONE, now, now)
    }

    /** 该干预引用（intervention:<uuid>）下答对日志的时间，按日去重计数；读取失败时为 0。 */
    private suspend fun correctDays(item: ErrorIntervention): Int {
        val logs = runCatching {
            dao.correctInterventionTimes(item.wordId, item.createdAt, promptRef(item.uuid))
        }.getOrDefault(emptyList())
        // Each timestamp is first read as an offset time and converted to a date in the system
        // zone. Failing that, its first ten characters are parsed as a plain date, and entries
        // that fail both are dropped before the dates are deduplicated.
        return logs.mapNotNull { iso -> runCatching {
            OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
        }.getOrNull() ?: runCatching { LocalDate.parse(iso.take(10)) }.getOrNull() }.toSet().size
    }

    /** 某词最近 [HISTORY_DAYS] 天内的错误日志；读取失败时返回空列表。 */
    suspend fun historyFor(wordId: Long): List<ReviewLogErrorRow> {
        // The cutoff is a full offset timestamp string handed to the DAO, which is finer than the
        // day-based cutoff recordError applies.
        val since = OffsetDateTime.now().minusDays(HISTORY_DAYS.toLong()).toString()
        return runCatching { dao.recentErrorsForWord(wordId, since) }.getOrDefault(emptyList())
    }

    // A row whose occurredAt does not parse as an offset date-time yields null, so the mapNotNull
    // calls above skip it.
    private fun ReviewLogErrorRow.toRecord(): ErrorRecord? {
        val day = runCatching {
            OffsetDateTime.parse(occurredAt).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
        }.getOrNull() ?: return null
        return ErrorRecord(day = day, errorType = ErrorType.fromRaw(errorType), userAnswer = userAnswer)
    }

    // The key uses the week-based year, so days on either side of New Year that share an ISO week
    // produce the same key.
    private fun LocalDate.isoWeekKey(): String = "${get(IsoFields.WEEK_BASED_YEAR)}-${get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)}"

    companion object {
        const val CONFUSION_WINDOW_DAYS = 14
        const val SYNONYM_REPEAT_THRESHOLD = 2
        const val KANJI_REPEAT_THRESHOLD = 2
        const val READING_REPEAT_THRESHOLD = 3
        const val READING_MIN_WEEKS = 2
        const val STABLE_WEAKNESS_WEEKS = 3
        const val HISTORY_DAYS = 60
        const val DUE_OFFSET_DAYS = 1L
        const val RETRY_OFFSET_DAYS = 2L
        const val MAX_ATTEMPTS = 3
        const val PASSES_REQUIRED = 2

        /** 干预作业在练习日志中的引用标签。 */
        fun promptRef(uuid: String): String = "intervention:$uuid"
    }
}
