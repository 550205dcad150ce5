/*
 * Addresses a subtitle line of the listen player for a content report: an article line by article
 * id and line position, a book sentence by the sentence id the line came from. A chapter line
 * without a source id cannot be addressed and gives null, so its row offers no report.
 */
package com.pelrefen.japanese.ui.listen

import com.pelrefen.japanese.data.listen.TimedLine
import com.pelrefen.japanese.data.report.ContentReportTarget

internal fun reportTarget(source: ListenPlayerViewModel.Source, line: TimedLine): ContentReportTarget? {
    val sentence = ContentReportTarget.Sentence(
        text = line.text,
        translation = line.translation.orEmpty(),
        tokens = line.tokens.map { t ->
            ContentReportTarget.Token(t.surface, t.segments.joinToString("") { it.ruby ?: it.base })
        },
    )
    return when (source) {
        is ListenPlayerViewModel.Source.Article -> ContentReportTarget.ArticleLine(source.id, line.index, sentence)
        is ListenPlayerViewModel.Source.Chapter -> line.sourceId?.let { ContentReportTarget.BookSentence(it, sentence) }
    }
}
