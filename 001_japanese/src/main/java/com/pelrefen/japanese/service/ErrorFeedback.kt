/*
 * Turns a grading result for one word into a Feedback card: a headline, a subline and the lines
 * shown below them, chosen by the error type. build picks a branch per ErrorType and fills it from
 * the word, its shortest example and the user's answer. The caller supplies the confusable word,
 * rule text and form label. Synonym and same-sound kanji errors go through contrastFeedback, which
 * asks TransitivityPairStore for a pair and uses transitivityEmphasis to set how each sentence is
 * emphasized. Every result then gets the word's id and kanji attached as its link.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.WordExample
import com.pelrefen.japanese.data.db.entity.readingIfDistinct
import com.pelrefen.japanese.domain.model.ErrorType
import com.pelrefen.japanese.domain.model.WordDetail

// 把 GradeResult 排版为 Feedback; 细分结果 (confusable / 规则 / 形态) 由调用方传入.

object ErrorFeedback {
    // 助词表.
    val PARTICLES = listOf(
        "から", "まで", "には", "では", "とは",
        "は", "が", "を", "に", "で", "と", "へ", "も", "の",
    )

    /** detail.examples 中日语句子最短的一条; 无例句时为 null. */
    fun simplestExample(detail: WordDetail): WordExample? =
        detail.examples.minByOrNull { it.sentenceJa.length }

    /** 把判定结果排版为反馈内容. */
    fun build(
        result: GradeResult,
        detail: WordDetail,
        userAnswer: String,
        confusable: WordDetail? = null,
        /** 语法规则一句话: 非空白时作为提示行. */
        ruleExplanation: String? = null,
        /** 形态说明: 非 null 时写入副标题. */
        conjugationForm: String? = null,
        pairs: TransitivityPairStore = TransitivityPairStore.shared,
    ): Feedback {
        // All branches read surface, kana and meaning from this word, so every card describes the
        // word being tested.
        val word = detail.word
        // An empty correctAnswer falls back to the word's surface. For example, "" with kanji null
        // and kana "たべる" gives "たべる". The READING, LONG_VOWEL and LISTENING branches ignore this
        // value and report word.kana instead.
        val correct = result.correctAnswer.ifEmpty { word.kanji ?: word.kana }
        // 词面: kanji ?: kana.
        val surface = word.kanji ?: word.kana
        // 读音与词面不同时以全角括号附在词面后.
        val reading = word.readingIfDistinct?.let { "（$it）" } ?: ""
        // 「你的答案」提示行, 多个分支共用.
        val userLine = FeedbackLine("你的答案：$userAnswer", FeedbackLineKind.HINT)

        // This when is an expression with no else branch, so null and every ErrorType value need a
        // branch here. Only the null branch leaves subline and detail at Feedback's
        // defaults.
        val feedback = when (result.errorType) {
            // 正确
            null -> Feedback(errorType = null, correctAnswer = correct, headline = "正确")

            // 没记住: 词面+读音, 释义, 最短例句
            ErrorType.FORGOT -> {
                // minByOrNull keeps the first of equally short sentences. With lengths 12, 8 and
                // 8, the first 8-character sentence wins.
                val ex = simplestExample(detail)
                // With no example, listOfNotNull drops both lines, leaving only the headline,
                // meaning and audio flag.
                Feedback(
                    errorType = ErrorType.FORGOT,
                    headline = surface + reading,
                    subline = word.primaryMeaning,
                    detail = listOfNotNull(
                        ex?.let { FeedbackLine(it.sentenceJa, FeedbackLineKind.JA) },
                        ex?.let { FeedbackLine(it.sentenceZh, FeedbackLineKind.ZH) },
                    ),
                    playAudio = true,
                    correctAnswer = correct,
                )
            }

            // 中文字面带偏: 副标题取 chineseTrap 首句, 缺省时兜底生成
            ErrorType.CHINESE_TRANSFER -> {
                // The raw trap text is used twice: its first sentence as the subline, and the
                // whole text as a ZH line when it is not blank.
                val trap = word.chineseTrap
                val literal = word.kanji ?: word.kana
                // A null result here switches the subline to the generated sentence that quotes
                // the primary meaning and the user's answer.
                val firstLine = ChineseTrapText.firstSentence(trap)
                // The trap line comes before the user's answer, and userLine always appears even
                // when the trap is absent.
                Feedback(
                    errorType = ErrorType.CHINESE_TRANSFER,
                    headline = "你被中文「$literal」带偏了",
                    subline = firstLine
                        ?: "${word.kanji ?: word.kana} 在日语里是「${word.primaryMeaning}」，不是「$userAnswer」",
                    detail = listOfNotNull(
                        trap?.takeIf { it.isNotBlank() }?.let { FeedbackLine(it, FeedbackLineKind.ZH) },
                        userLine,
                    ),
                    correctAnswer = correct,
                )
            }

            // 近义词混淆: 对比反馈
            ErrorType.SYNONYM_CONFUSION -> {
                // 无 confusable 时用通用标题.
                val headline = confusable
                    ?.let { "你把「${word.kanji ?: word.kana}」和「${it.word.kanji ?: it.word.kana}」搞混了" }
                    ?: "答成了另一个近义词"
                // Only the headline differs from the KANJI_CONFUSION branch. Sublines, examples
                // and emphasis all come from contrastFeedback.
                contrastFeedback(
                    ErrorType.SYNONYM_CONFUSION, headline, detail, confusable, correct, pairs,
                )
            }

            // 同音不同字: 标题对比正确词面与用户答案
            ErrorType.KANJI_CONFUSION -> contrastFeedback(
                ErrorType.KANJI_CONFUSION,
                "同音不同字：这里是「${word.kanji ?: word.kana}」，不是「$userAnswer」",
                detail, confusable, correct, pairs,
            )

            // 读音错: 正确读音作标题, "X 的读音" + 你的答案
            ErrorType.READING -> Feedback(
                errorType = ErrorType.READING,
                headline = word.kana,
                subline = "${word.kanji ?: word.kana} 的读音",
                detail = listOf(userLine),
                playAudio = true,
                correctAnswer = word.kana,
                highlight = result.highlightRange,
            )

            // 长音/促音/浊音: subline 固定一句, 正确假名作 headline 大字
            ErrorType.LONG_VOWEL -> Feedback(
                errorType = ErrorType.LONG_VOWEL,
                headline = word.kana,
                subline = "差在长音 / 促音 / 浊音",
                detail = listOf(userLine),
                playAudio = true,
                correctAnswer = word.kana,
                highlight = result.highlightRange,
            )

            // 拼写: headline 即正确拼法, "差一个假名" + 你的答案
            ErrorType.SPELLING -> Feedback(
                errorType = ErrorType.SPELLING,
                headline = correct,
                subline = "差一个假名",
                detail = listOf(userLine),
                correctAnswer = correct,
                highlight = result.highlightRange,
            )

            // 搭配错: 常见搭配 + 最多两条句对, 助词强调
            ErrorType.COLLOCATION -> Feedback(
                errorType = ErrorType.COLLOCATION,
                headline = "常见搭配",
                subline = simplestExample(detail)?.sentenceJa,
                detail = detail.examples.take(2).flatMap { ex ->
                    listOf(
                        FeedbackLine(ex.sentenceJa, FeedbackLineKind.JA, ParticleEmphasis.CaseParticles),
                        FeedbackLine(ex.sentenceZh, FeedbackLineKind.ZH),
                    )
                },
                correctAnswer = correct,
            )

            // 活用错: 词面 → 正确形 + 形态说明 + 规则一句话 + 你的答案
            ErrorType.CONJUGATION -> Feedback(
                errorType = ErrorType.CONJUGATION,
                headline = "$surface → $correct",
                subline = conjugationForm?.let { "$it 应该是「$correct」" },
                detail = listOfNotNull(
                    ruleExplanation?.takeIf { it.isNotBlank() }
                        ?.let { FeedbackLine(it, FeedbackLineKind.HINT) },
                    userLine,
                ),
                correctAnswer = correct,
            )

            // 听不出: 读音作标题 + 再听提示 + 你听成了
            ErrorType.LISTENING -> Feedback(
                errorType = ErrorType.LISTENING,
                headline = word.kana,
                subline = "再听一次，注意标出的音",
                detail = listOf(FeedbackLine("你听成了：$userAnswer", FeedbackLineKind.HINT)),
                playAudio = true,
                correctAnswer = word.kana,
                highlight = result.highlightRange,
            )
        }
        // 附上本词 id 与汉字, 供跳转时定位到同一个词.
        return feedback.copy(
            wordId = word.id,
            headword = word.kanji,
        )
    }

    // 近义词/同音不同字的对比反馈: 副标题并列两词释义, 例句按自/他动词对强调.
    private fun contrastFeedback(
        errorType: ErrorType,
        headline: String,
        detail: WordDetail,
        confusable: WordDetail?,
        correct: String,
        pairs: TransitivityPairStore,
    ): Feedback {
        // In this function w is always the word being tested, and confusable is the word it was
        // mixed up with.
        val w = detail.word
        val wSurface = w.kanji ?: w.kana
        // Without a confusable word, the subline shows only this word's meaning rather than the "A
        // ＝ … ｜ B ＝ …" comparison.
        val subline = confusable
            ?.let { c -> "$wSurface ＝ ${w.primaryMeaning} ｜ ${c.word.kanji ?: c.word.kana} ＝ ${c.word.primaryMeaning}" }
            ?: "$wSurface ＝ ${w.primaryMeaning}"
        // The pair is looked up only when there is a second word. A null pair, either from no
        // confusable or from the store, turns off emphasis on both sentences.
        val pair = confusable?.let { pairs.pair(w, it.word) }
        val full = mutableListOf<FeedbackLine>()
        // This word's shortest example comes first, with emphasis computed for w.
        simplestExample(detail)?.let { ex ->
            full += FeedbackLine(ex.sentenceJa, FeedbackLineKind.JA, transitivityEmphasis(pair, w))
            // The ZH line follows its JA line so each translation sits under its sentence.
            full += FeedbackLine(ex.sentenceZh, FeedbackLineKind.ZH)
        }
        // 对比词的最短例句, 同样按 pair 强调.
        confusable?.let { cd ->
            simplestExample(cd)?.let { ex ->
                full += FeedbackLine(ex.sentenceJa, FeedbackLineKind.JA, transitivityEmphasis(pair, cd.word))
                // The confusable sentence is emphasized for cd.word, so each sentence marks its
                // own verb's direction within the same pair.
                full += FeedbackLine(ex.sentenceZh, FeedbackLineKind.ZH)
            }
        }
        // Unlike the kana branches, contrast cards set no playAudio flag and no highlight.
        return Feedback(
            errorType = errorType,
            headline = headline,
            subline = subline,
            detail = full,
            correctAnswer = correct,
        )
    }

    // 有自/他动词对时按本词的自/他方向强调词面, 否则不强调.
    fun transitivityEmphasis(pair: TransitivityPair?, word: Word): ParticleEmphasis {
        // Without a pair, no emphasis is applied, regardless of the word.
        pair ?: return ParticleEmphasis.None
        val surface = word.kanji ?: word.kana
        // The direction is taken by asking the pair about this word's id, so the same pair yields
        // opposite emphasis for its two members.
        return ParticleEmphasis.transitivity(surface, pair.isIntransitive(word.id))
    }

}
