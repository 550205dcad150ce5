/*
 * Joins recognized runs into timed sentence segments. Each run's text is cut at sentence-ending
 * marks and fed to a Builder, which keeps the first piece's run start and the last piece's run
 * end.
 */
package com.pelrefen.japanese.service.transcribe

/**
 * 把相邻 run 的文本缝成"句":
 * - 句末标记(。？！?!)处必切;
 * - 末尾剩余部分最后统一结算, 因此不会丢;
 * - 长句优先在顿号/逗号处软切, 绝不在词中间硬切.
 */
object TranscriptSegmenter {
    private val sentenceEnders = setOf('。', '！', '？', '!', '?')
    const val SOFT_LIMIT = 60

    private class Builder {
        val result = mutableListOf<AudioTranscript.Segment>()
        private val text = StringBuilder()
        private var start: Double? = null
        private var end = 0.0
        val count: Int
            get() = text.length

        fun append(piece: String, run: TranscriptRun) {
            if (start == null) start = run.start
            text.append(piece)
            end = run.end
        }

        fun flush() {
            val sentence = text.toString().trim()
            val begin = start
            if (sentence.isNotEmpty() && begin != null) result += AudioTranscript.Segment(begin, maxOf(end, begin), sentence)
            text.setLength(0)
            start = null
        }
    }

    fun segments(runs: List<TranscriptRun>): List<AudioTranscript.Segment> {
        val b = Builder()
        for (run in runs) {
            var pending = run.text
            while (true) {
                val i = pending.indexOfFirst { it in sentenceEnders }
                if (i < 0) break
                // Example: runs "你好。世" (0–1) and "界" (1–2) give "你好。" from 0 to 1 and "世界" from 0
                // to 2. The leftover piece takes its start from the first run.
                b.append(pending.substring(0, i + 1), run)
                b.flush()
                pending = pending.substring(i + 1)
            }
            if (pending.isEmpty()) continue
            b.append(pending, run)
            val last = pending.last()
            // count measures the untrimmed buffered text, so a soft cut happens only after 60
            // characters have built up and the piece ends in 、 or an ASCII comma.
            if (b.count >= SOFT_LIMIT && (last == '、' || last == ',')) b.flush()
        }
        b.flush()
        return b.result
    }
}
