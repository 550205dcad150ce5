/*
 * Reads the answer rows behind a daily summary from review_log for one time window. It keeps word
 * answers of the given question types, correct placement answers that belong to a session,
 * intervention answers with a non-empty user answer, and grammar cloze or choice answers. Rows
 * come back in a fixed order of time, device, client sequence and uuid.
 */
package com.pelrefen.japanese.service

import androidx.room.Transactor
import java.time.LocalDate

internal suspend fun dailyAnswerSummaryRows(
    tx: Transactor,
    wordQuestionTypes: List<String>,
    from: LocalDate,
    to: LocalDate,
    lower: String,
    upper: String,
): List<SessionRecorder.AnswerRow> {
    // Makes one placeholder per word question type; they are bound from index 5, after the four
    // window parameters.
    val placeholders = wordQuestionTypes.joinToString(",") { "?" }
    return tx.usePrepared(
        """
                    SELECT client_occurred_at, content_type, verdict, raw_rating FROM review_log
                    WHERE client_occurred_at >= ? AND client_occurred_at < ?
                      AND julianday(client_occurred_at) >= julianday(?) AND julianday(client_occurred_at) < julianday(?)
                      AND (
                        (content_type = 'word' AND (
                          question_type IN ($placeholders)
                          OR (question_type = 'placement' AND verdict = 'correct' AND session_id IS NOT NULL)
                          OR (question_type = 'intervention' AND COALESCE(user_answer, '') != '')
                        ))
                        OR (content_type = 'grammar' AND question_type IN ('grammar_cloze', 'grammar_choice'))
                      )
                    ORDER BY julianday(client_occurred_at), device_id, client_seq, uuid
                    """.trimIndent(),
    ) { st ->
        st.bindText(1, from.minusDays(1).toString())
        // The text bounds start one day before from and end two days after to, so they only
        // roughly narrow the rows; lower and upper, compared through julianday, set the exact
        // window.
        st.bindText(2, to.plusDays(2).toString())
        st.bindText(3, lower)
        st.bindText(4, upper)
        wordQuestionTypes.forEachIndexed { i, t -> st.bindText(5 + i, t) }
        buildList {
            while (st.step()) {
                add(
                    SessionRecorder.AnswerRow(
                        st.getText(0),
                        st.getText(1),
                        st.getText(2),
                        st.getLong(3).toInt(),
                    ),
                )
            }
        }
    }
}
