/*
 * Grades one typed review answer into a verdict, a rating and, when not fully correct, an error
 * type, related word id and diff range. `grade` trims the answer, treats blank as forgotten, and
 * tries an exact match on normalized forms against the accepted set for the expected answer kind.
 * It then hands meaning answers to `gradeMeaning` and every other kind to `gradeKanaLike`. Each of
 * those tries its checks in a fixed order and returns on the first hit, so reordering the checks
 * changes which error type is recorded. Only the homophone check reads the repository, which is
 * why grading suspends.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.repository.WordRepository
import com.pelrefen.japanese.domain.model.ErrorType
import com.pelrefen.japanese.domain.model.ReviewQuestionType
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.ReviewVerdict
import com.pelrefen.japanese.domain.model.WordDetail

/**
 * 三档答题判定（correct / partial / wrong）。
 *
 * correct → FAMILIAR、partial → VAGUE、wrong → AGAIN + ErrorType。
 * 写汉字题命中合法同义关系词时判 SYNONYM。
 * Chinese-Transfer 第一顺位：答案命中 chineseTrap 引号佐证词 → CHINESE_TRANSFER（见 [ChineseTrapText]）。
 */
object AnswerGrader {

    /**
     * Used only in the spelling check: an answer whose edit distance to a target is at most this
     * value counts as a partial spelling slip rather than wrong.
     */
    const val SPELLING_MAX_EDIT_DISTANCE = 1   // 单字符容错
    /**
     * Targets shorter than this never get spelling leniency. For example, a two-kana reading
     * answered with one wrong kana falls through to a plain wrong verdict.
     */
    const val SPELLING_MIN_LENGTH = 3           // 太短的词不做编辑距离放行

    // 会被混淆的关系类型（relation_type）：答案命中这类关系词 → wrong + SYNONYM_CONFUSION。
    val CONFUSABLE_RELATION_TYPES = setOf("synonym", "pair", "antonym")

    // 例外：写汉字题（ExpectedAnswer.Kanji）中命中这类关系，判 SYNONYM 而不算错。
    val LEGITIMATE_SYNONYM_RELATION_TYPES = setOf("synonym")

    /**
     * 判定一道题。挂起函数——同音词判定需走 WordRepository 查 homophones。
     */
    suspend fun grade(
        userAnswer: String,
        // 被测词的完整详情：含 meanings / relatedWords / relations / chineseTrap。
        detail: WordDetail,
        questionType: ReviewQuestionType,
        expected: ExpectedAnswer,
        options: List<String>? = null,
        latencyMs: Int? = null,
        repo: WordRepository,
    ): GradeResult {
        val word = detail.word
        val raw = userAnswer.trim()
        // This is the surface reported back in every result. For a kanji question on a word with
        // no kanji it falls back to the kana, so it is never null.
        val correctSurface = when (expected) {
            ExpectedAnswer.Kana -> word.kana
            ExpectedAnswer.Kanji -> word.kanji ?: word.kana
            ExpectedAnswer.Meaning -> word.primaryMeaning
            // 活用题的标准答案就是活用后的形式。
            is ExpectedAnswer.Conjugated -> expected.correct
        }

        // A blank or whitespace-only answer returns `FORGOT` before any normalization or
        // repository call.
        if (raw.isEmpty()) return wrong(ErrorType.FORGOT, correctSurface)

        val normalized = JapaneseAnswerNormalizer.normalize(raw)

        // 1) 精确匹配（按期望形式取可接受集合）
        val accepted = when (expected) {
            ExpectedAnswer.Kana -> listOf(word.kana)
            ExpectedAnswer.Kanji -> listOfNotNull(word.kanji, word.kana)
            // A meaning answer passes if it matches the primary meaning or any listed meaning;
            // duplicates in this list are harmless because only `any` is checked.
            ExpectedAnswer.Meaning -> listOf(word.primaryMeaning) + detail.meanings.map { it.meaning }
            // 活用题只接受 correct 一个答案，不接受原形 word.kana。
            is ExpectedAnswer.Conjugated -> listOf(expected.correct)
        }
        // Both sides go through the same normalizer, so the match ignores whatever differences the
        // normalizer removes.
        if (accepted.any { JapaneseAnswerNormalizer.normalize(it) == normalized }) {
            return GradeResult(ReviewVerdict.CORRECT, null, ReviewRating.FAMILIAR, correctAnswer = correctSurface)
        }

        // 2) 给义出词：走释义判定。
        if (expected == ExpectedAnswer.Meaning) {
            return gradeMeaning(normalized, raw, detail, correctSurface)
        }

        // 3) 其余（假名 / 汉字 / 活用）：走字形判定。
        return gradeKanaLike(normalized, detail, questionType, expected, correctSurface, repo)
    }

    /** 字形类答案：依次判长音 / 关系混淆 / 同音错汉字 / 拼写 / 其余错。 */
    private suspend fun gradeKanaLike(
        answer: String,
        detail: WordDetail,
        questionType: ReviewQuestionType,
        expected: ExpectedAnswer,
        correctSurface: String,
        repo: WordRepository,
    ): GradeResult {
        val word = detail.word
        // For kana questions `target` and `kanaTarget` are equal, and `distinct` below keeps them
        // from being checked twice. For kanji questions both the kanji and the reading are tried.
        val target = JapaneseAnswerNormalizer.normalize(correctSurface)
        val kanaTarget = JapaneseAnswerNormalizer.normalize(word.kana)

        // ---- 长音变体（partial · longvowel）----
        for (t in listOf(target, kanaTarget).distinct()) {
            // The long-vowel check runs before the spelling check. An answer that is both a
            // long-vowel variant and one edit away is therefore recorded as `LONG_VOWEL`, not
            // `SPELLING`.
            if (JapaneseAnswerNormalizer.isLongVowelVariant(answer, t)) {
                return GradeResult(
                    ReviewVerdict.PARTIAL, ErrorType.LONG_VOWEL, ReviewRating.VAGUE, null,
                    JapaneseAnswerNormalizer.diffRange(t, answer), correctSurface,
                )
            }
        }

        // ---- 近形词 / 反义词关系（wrong · synonym_confusion）----
        // 走 relations + relatedWords。命中意味着用户把当前词和一个关系词混了；
        // 写汉字题中命中合法同义关系则判 SYNONYM。
        confusableByRelation(answer, detail)?.let { (relatedId, relationType) ->
            return if (expected is ExpectedAnswer.Kanji && relationType in LEGITIMATE_SYNONYM_RELATION_TYPES) {
                // A legitimate synonym on a kanji question counts as known: rating `FAMILIAR` with
                // no error type, but the related id is kept.
                GradeResult(ReviewVerdict.SYNONYM, null, ReviewRating.FAMILIAR,
                    confusableWordId = relatedId, correctAnswer = correctSurface)
            } else {
                GradeResult(ReviewVerdict.WRONG, ErrorType.SYNONYM_CONFUSION, ReviewRating.AGAIN, confusableWordId = relatedId,
                    correctAnswer = correctSurface)
            }
        }

        // ---- 同音异形错汉字（wrong · kanji_confusion）----
        if (expected is ExpectedAnswer.Kanji || expected is ExpectedAnswer.Kana) {
            // Conjugation questions skip this lookup. Only homophones that have a kanji whose
            // normalized form equals the answer can match; kana-only homophones are ignored.
            val homophone = repo.getHomophones(word.kana, word.id)
                .firstOrNull { homo ->
                    homo.kanji != null && JapaneseAnswerNormalizer.normalize(homo.kanji) == answer
                }
            if (homophone != null) {
                return GradeResult(ReviewVerdict.WRONG, ErrorType.KANJI_CONFUSION, ReviewRating.AGAIN, homophone.id,
                    correctAnswer = correctSurface)
            }
        }

        // ---- 拼写错误（partial · spelling，编辑距离 ≤1）----
        for (t in listOf(target, kanaTarget).distinct()) {
            // Example: for a three-character target, an answer differing in one character gives
            // `PARTIAL` `SPELLING` with a diff range against whichever target matched first.
            if (t.length >= SPELLING_MIN_LENGTH && JapaneseAnswerNormalizer.editDistance(answer, t) <= SPELLING_MAX_EDIT_DISTANCE) {
                return GradeResult(
                    ReviewVerdict.PARTIAL, ErrorType.SPELLING, ReviewRating.VAGUE, null,
                    JapaneseAnswerNormalizer.diffRange(t, answer), correctSurface,
                )
            }
        }

        // ---- 其余错 ----
        val errorType = when {
            // Conjugation outranks question type, so a wrong conjugated form on a dictation
            // question is still `CONJUGATION`, not `LISTENING`.
            expected is ExpectedAnswer.Conjugated -> ErrorType.CONJUGATION
            questionType == ReviewQuestionType.DICTATION || questionType == ReviewQuestionType.LISTEN_QUIZ -> ErrorType.LISTENING
            expected is ExpectedAnswer.Kana -> ErrorType.READING
            else -> ErrorType.FORGOT
        }
        // 听辨 / 读音错误才给出字符级差异范围；其余为 null。
        val range = if (errorType == ErrorType.LISTENING || errorType == ErrorType.READING) {
            // The range is always taken against the kana reading, even when the question expected
            // kanji.
            JapaneseAnswerNormalizer.diffRange(kanaTarget, answer)
        } else null
        // Passed positionally: no related word id, then the range (null except for listening and
        // reading errors).
        return GradeResult(ReviewVerdict.WRONG, errorType, ReviewRating.AGAIN, null, range, correctSurface)
    }

    /**
     * 给义出词：按「Chinese-Transfer → synonym_confusion → forgot」顺序判定，
     * 用被测词的完整释义集 + relations。
     */
    private fun gradeMeaning(
        answer: String,
        rawAnswer: String,
        detail: WordDetail,
        correctSurface: String,
    ): GradeResult {
        val word = detail.word

        // 1) Chinese-Transfer：答案命中 chineseTrap 引号里的词（剔除被测词自身的写法与释义），
        //    或与被测词的汉字写法完全一致。
        val selfMeaningNorms = (listOfNotNull(word.kanji, word.kana, word.primaryMeaning) +
            detail.meanings.map { it.meaning }).map(JapaneseAnswerNormalizer::normalize).toSet()
        val trapWords = ChineseTrapText.quotedTerms(word.chineseTrap)
            .map(JapaneseAnswerNormalizer::normalize)
            .filter { it.isNotEmpty() && it !in selfMeaningNorms }
        val literalChinese = word.kanji?.let(JapaneseAnswerNormalizer::normalize)
        // trap 词：整答相等，或长度 ≥2 时答案包含它；汉字写法只做整答匹配。
        val trapHit = trapWords.any { it == answer || (it.length >= 2 && answer.contains(it)) }
        // Writing the word's own kanji as its meaning counts as a transfer even when that kanji
        // was dropped from the trap terms above.
        val literalHit = literalChinese != null && literalChinese == answer
        if (trapHit || literalHit) {
            return GradeResult(ReviewVerdict.WRONG, ErrorType.CHINESE_TRANSFER, ReviewRating.AGAIN,
                correctAnswer = correctSurface)
        }

        // 2) synonym_confusion：答案命中被测词的近形词/反义词的首义。
        val matchedRelatedId = detail.relations
            .filter { it.relationType in CONFUSABLE_RELATION_TYPES }
            .mapNotNull { rel -> detail.relatedWords.firstOrNull { it.id == rel.relatedWordId } }
            .firstOrNull { rw ->
                JapaneseAnswerNormalizer.normalize(rw.primaryMeaning) == answer
            }
            ?.id
        // The candidate comes from the first confusable relation, in list order, whose related
        // word's primary meaning equals the answer. Relations whose related word is missing from
        // `relatedWords` are skipped.
        if (matchedRelatedId != null) {
            return GradeResult(ReviewVerdict.WRONG, ErrorType.SYNONYM_CONFUSION, ReviewRating.AGAIN,
                confusableWordId = matchedRelatedId, correctAnswer = correctSurface)
        }

        // 3) 无关错义：纯遗忘。
        return wrong(ErrorType.FORGOT, correctSurface)
    }

    /**
     * 在被测词的 relations 里找答案命中的混淆关系词（按假名或汉字写法匹配）。
     * 返回 (relatedWordId, relationType)，无则 null。
     */
    private fun confusableByRelation(answer: String, detail: WordDetail): Pair<Long, String>? {
        // Relations are scanned in list order and the first match wins. Both kana and kanji of the
        // related word are compared after normalization.
        for (rel in detail.relations) {
            if (rel.relationType !in CONFUSABLE_RELATION_TYPES) continue
            val rw = detail.relatedWords.firstOrNull { it.id == rel.relatedWordId } ?: continue
            if (JapaneseAnswerNormalizer.normalize(rw.kana) == answer ||
                (rw.kanji != null && JapaneseAnswerNormalizer.normalize(rw.kanji) == answer)
            ) return rw.id to rel.relationType
        }
        return null
    }

    /**
     * Builds a bare wrong result with rating `AGAIN`, no related word and no diff range.
     */
    private fun wrong(type: ErrorType, correct: String) =
        GradeResult(ReviewVerdict.WRONG, type, ReviewRating.AGAIN, correctAnswer = correct)
}
