/*
 * Renders a contrast drill: the target word beside an optional confusable word, then either a
 * transitivity frame or a one-line diagnosis, then each word's simplest example, then a quiz that
 * asks one two-choice question at a time. buildQuestions builds the questions once for each data
 * value. For a word pair it calls blankQuestion; for a single word it builds a meaning or reading
 * question, and distortReading supplies the wrong reading. The answers state list doubles as the
 * question index, and onFinished fires when it reaches the question count. tintFor gives the panes
 * and the example highlights the same colours.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrefen.japanese.data.db.entity.readingIfDistinct
import com.pelrefen.japanese.domain.model.ErrorType
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.service.ChineseTrapText
import com.pelrefen.japanese.service.ErrorFeedback
import com.pelrefen.japanese.service.JapaneseAnswerNormalizer
import com.pelrefen.japanese.service.TransitivityPair
import com.pelrefen.japanese.service.TransitivityPairStore
import com.pelrefen.japanese.ui.components.GradientButton
import com.pelrefen.japanese.ui.components.TransitivityColors
import com.pelrefen.japanese.ui.components.TransitivityFrame
import com.pelrefen.japanese.ui.components.emphasizedSentence
import com.pelrefen.japanese.ui.components.transitivityColors
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * 对比干预卡：上方左右对照目标词与易混词（有自他动词对时附对照框；单词卡则按错因给一句诊断），
 * 中间是两词的极简例句，最后逐题二选一作答，全部答完回调 [onFinished]；无题时给「看完了」按钮。
 */
@Composable
fun InterventionCard(
    data: InterventionCardData,
    pairs: TransitivityPairStore = TransitivityPairStore.shared,
    /** 全部题答完时回调：[correct] = 答对题数；[selected] = 每题的选择（原串，可同 [ContrastQuestion.answer] 比对）。
     * 无题时点「看完了」回调 (0, 空列表)。
     */
    onFinished: (correct: Int, selected: List<String>) -> Unit,
) {
    val A = data.target
    val B = data.confusable
    val aSurface = A.word.kanji ?: A.word.kana
    val bSurface = B?.let { it.word.kanji ?: it.word.kana }
    // Keyed on data because buildQuestions shuffles options; without remember the option order
    // would reshuffle on every recomposition.
    val questions = remember(data) { buildQuestions(data) }
    // Only a word pair can have a transitivity pair; a single-word card never shows the frame or
    // transitivity colours.
    val pair = remember(data) { if (B != null) pairs.pair(A.word, B.word) else null }
    val tx = transitivityColors()
    // 逐题作答：已答数即当前题号
    var answers by remember(data) { mutableStateOf(emptyList<String>()) }
    // This is null both when there are no questions and after the last answer, so in both cases
    // the fallback button below is shown.
    val currentQ = questions.getOrNull(answers.size)

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(AppSpacing.lg))
        // The header wording depends only on whether the store returned a pair.
        Text(
            if (pair != null) "一个自动词、一个他动词，昨天搞混了，今天再分一次" else "昨天搞混的，再辨一次",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.caption, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(AppSpacing.md))
        // 左右对照（自动/他动配色）
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm), verticalAlignment = Alignment.Top) {
            // The target always takes the left pane (isLeft = true), which matters for tintFor
            // when there is no pair.
            WordPane(A, tintFor(pair, tx, A, true), Modifier.weight(1f))
            if (B != null) WordPane(B, tintFor(pair, tx, B, false), Modifier.weight(1f))
        }
        if (pair != null) { Spacer(Modifier.height(AppSpacing.md)); TransitivityFrame(pair) }
        // 单词卡：按错因给一句诊断
        if (B == null) {
            // Only CHINESE_TRANSFER and READING produce a diagnosis; if the chineseTrap text
            // yields no first sentence, the meaning line is used instead.
            val diagnosis = when (data.errorType) {
                ErrorType.CHINESE_TRANSFER -> ChineseTrapText.firstSentence(A.word.chineseTrap, 60)
                    ?: "「$aSurface」在日语里是「${A.word.primaryMeaning}」"
                ErrorType.READING -> "「$aSurface」读作「${A.word.kana}」"
                else -> null
            }
            // With no diagnosis, neither the spacer nor the box is emitted.
            diagnosis?.let { diag ->
                Spacer(Modifier.height(AppSpacing.md))
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(AppRadius.sm), color = AppColors.hookBg, border = BorderStroke(0.5.dp, AppColors.hookBorder)) {
                    Text(diag, Modifier.padding(AppSpacing.md), style = AppFont.body.copy(color = AppColors.hookText))
                }
            }
        }
        // 极简例句
        val examples = listOfNotNull(
            ErrorFeedback.simplestExample(A)?.let { Triple(A, aSurface, it) },
            B?.let { b -> ErrorFeedback.simplestExample(b)?.let { Triple(b, bSurface ?: "", it) } },
        )
        // listOfNotNull drops any word without a simplest example, so this block can hold zero,
        // one or two entries; with zero the whole surface is skipped.
        if (examples.isNotEmpty()) {
            Spacer(Modifier.height(AppSpacing.md))
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(AppRadius.sm), color = MaterialTheme.colorScheme.surfaceVariant) {
                Column(Modifier.padding(AppSpacing.md), verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                    // Whether the entry is the target word decides left or right colouring, so the
                    // filtered list's order does not matter.
                    examples.forEach { (detail, surface, ex) ->
                        // 例句里按该词的配色高亮词面
                        Column {
                            // The highlight uses the same tint as the word's pane, so the sentence
                            // and the pane match in colour.
                            Text(emphasizedSentence(ex.sentenceJa, ErrorFeedback.transitivityEmphasis(pair, detail.word), tintFor(pair, tx, detail, detail === A), surface), color = MaterialTheme.colorScheme.onSurface, style = AppFont.jpBody)
                            Text(ex.sentenceZh, color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.caption.copy(fontWeight = FontWeight.Normal))
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(AppSpacing.xl))
        // 逐题作答：一题一屏，选完自动进下一题
        currentQ?.let { q ->
            Text("第 ${answers.size + 1} / ${questions.size} 题 · 选一个填进去", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.caption)
            Spacer(Modifier.height(AppSpacing.sm))
            // For the meaning question, blanked is the prompt itself and zh is null, so no
            // translation line appears.
            Text(q.blanked, color = MaterialTheme.colorScheme.onSurface, style = AppFont.jpBody.copy(fontSize = 20.sp), textAlign = TextAlign.Center)
            q.zh?.let { zh -> Spacer(Modifier.height(AppSpacing.xs)); Text(zh, color = AppColors.primary, style = AppFont.caption.copy(fontWeight = FontWeight.Normal), textAlign = TextAlign.Center) }
            Spacer(Modifier.height(AppSpacing.md))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppSpacing.md), verticalAlignment = Alignment.Top) {
                q.options.forEach { opt ->
                    Surface(
                        modifier = Modifier.weight(1f).clickable {
                            // The new list is built locally so the completion check below sees the
                            // latest answer at once, without waiting for recomposition; because
                            // answers are appended, answer i lines up with question i.
                            val next = answers + opt
                            answers = next
                            if (next.size >= questions.size) {
                                // 全部答完：数答对的题数
                                val correct = next.zip(questions).count { (a, q) -> a == q.answer }
                                onFinished(correct, next)
                            }
                        },
                        shape = RoundedCornerShape(AppRadius.sm),
                        color = MaterialTheme.colorScheme.surface,
                        border = BorderStroke(1.dp, AppColors.primary.copy(alpha = 0.5f)),
                    ) { Text(opt, Modifier.padding(vertical = 14.dp), color = AppColors.primary, style = AppFont.jpKana, textAlign = TextAlign.Center) }
                }
            }
        } ?: run {
            // 无题：给个「看完了」，答对数记 0
            GradientButton("看完了", {
                // The no-question path reports zero correct and an empty selection.
                onFinished(0, emptyList())
            }, Modifier.fillMaxWidth(), contentPadding = PaddingValues(vertical = 15.dp))
        }
        Spacer(Modifier.height(AppSpacing.xl))
    }
}

/**
 * Shows the surface form in large type, shows the kana only when readingIfDistinct is non-null,
 * and shows the primary meaning in the given tint.
 */
@Composable
private fun WordPane(d: WordDetail, tint: Color, modifier: Modifier) {
    val w = d.word
    Surface(modifier, shape = RoundedCornerShape(AppRadius.sm), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)) {
        Column(Modifier.padding(AppSpacing.md), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(w.kanji ?: w.kana, color = MaterialTheme.colorScheme.onSurface, style = AppFont.jpKana.copy(fontSize = 26.sp, fontWeight = FontWeight.Bold))
            if (w.readingIfDistinct != null) Text(w.kana, color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.caption)
            Spacer(Modifier.height(AppSpacing.xs))
            Text(w.primaryMeaning, color = tint, style = AppFont.body, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Returns zero to two questions. For a pair, both questions share one shuffled option list, so the
 * two words keep the same order on screen. A word whose example cannot be blanked drops its
 * question.
 */
private fun buildQuestions(data: InterventionCardData): List<ContrastQuestion> {
    val A = data.target; val B = data.confusable
    val aSurface = A.word.kanji ?: A.word.kana
    if (B != null) {
        val bSurface = B.word.kanji ?: B.word.kana
        val options = listOf(aSurface, bSurface).shuffled()   // 每题都是这对词的二选一
        return listOfNotNull(blankQuestion(A, aSurface, options), blankQuestion(B, bSurface, options))
    }
    // 单词卡：没有第二个词可对——按错因造一道二选一，只有 CHINESE_TRANSFER / READING 有题
    return when (data.errorType) {
        ErrorType.CHINESE_TRANSFER -> {
            // The distractor is the first quoted term from the trap text that differs from the
            // meaning after normalising and is neither the surface nor the kana; if none
            // qualifies, the kanji is used, and with no kanji there is no question.
            val distractor = ChineseTrapText.quotedTerms(A.word.chineseTrap)
                .firstOrNull { JapaneseAnswerNormalizer.normalize(it) != JapaneseAnswerNormalizer.normalize(A.word.primaryMeaning) && it != aSurface && it != A.word.kana }
                ?: A.word.kanji ?: return emptyList()  // 无可用的陷阱引号词且无汉字 → 无题
            // Here the answer is the meaning, and the options are the meaning plus the distractor
            // in random order.
            listOf(ContrastQuestion("「$aSurface」的意思是？", null, listOf(A.word.primaryMeaning, distractor).shuffled(), answer = A.word.primaryMeaning))
        }
        ErrorType.READING -> {
            // 读音二选一：正确读法 vs 变形读法
            val correct = A.word.kana
            // This is null only for single-kana readings with no long-vowel mark, no small っ and
            // no voicing pair.
            val distractor = distortReading(correct) ?: return emptyList()  // 造不出干扰 → 无题
            // The meaning is passed as the hint line, and the correct kana is the answer.
            listOf(ContrastQuestion("「$aSurface」读作？", A.word.primaryMeaning, listOf(correct, distractor).shuffled(), answer = correct))
        }
        else -> emptyList()                           // 其他错因无题
    }
}

/** 单题：在词的极简例句里挖空目标词。先试全词面，句中找不到再试去掉末字的词干，都找不到 → 无题。 */
private fun blankQuestion(d: WordDetail, surface: String, options: List<String>): ContrastQuestion? {
    // With no example there is nothing to blank, so the question is dropped.
    val ex = ErrorFeedback.simplestExample(d) ?: return null
    // If the full surface is absent, the surface minus its last character is tried; for example,
    // 食べる is not found in 食べます, but 食べ is, so 食べ is blanked.
    val head = when {
        surface in ex.sentenceJa -> surface
        surface.length >= 2 && surface.dropLast(1).let { it.length >= 1 && it in ex.sentenceJa } -> surface.dropLast(1)
        else -> return null
    }
    // Only the first occurrence is blanked, and the answer stays the full surface even when only
    // the stem was blanked.
    return ContrastQuestion(ex.sentenceJa.replaceFirst(head, "＿＿＿"), ex.sentenceZh, options, answer = surface)
}

/** 造一个相似的错误读法作干扰项：长音/促音/清浊/末尾，不需要第二个词。 */
private fun distortReading(kana: String): String? {
    // The checks run in a fixed priority order: long vowel, then small っ, then voicing, then the
    // last kana. Only the first rule that applies is used.
    if ("ー" in kana) return kana.replaceFirst("ー", "")      // コーヒー→コヒー：长/短音
    if ("っ" in kana) return kana.replaceFirst("っ", "")      // いった→いた：促音
    // This map covers unvoiced-to-voiced pairs in the か, さ, た and は rows as listed.
    val dak = mapOf('か' to 'が','き' to 'ぎ','く' to 'ぐ','け' to 'げ','こ' to 'ご','さ' to 'ざ','し' to 'じ','す' to 'ず','せ' to 'ぜ','そ' to 'ぞ','た' to 'だ','て' to 'で','と' to 'ど','は' to 'ば','ひ' to 'び','ふ' to 'ぶ','へ' to 'べ','ほ' to 'ぼ')
    // The inverse map lets a voiced kana be turned back into its unvoiced form, so both directions
    // produce a distractor.
    val unDak = dak.entries.associate { (k, v) -> v to k }
    // The return inside the inline forEachIndexed leaves distortReading itself, so only the first
    // kana found in either map is swapped; for example, がくせい becomes かくせい.
    kana.forEachIndexed { i, c -> ((dak[c] ?: unDak[c])?.let { return kana.substring(0, i) + it + kana.substring(i + 1) }) }  // 清浊错：はし→ばし
    // This fallback needs at least two kana; the last kana is replaced with う, or with い when it
    // already is う.
    return if (kana.length >= 2) kana.dropLast(1) + (if (kana.last() == 'う') "い" else "う") else null  // 最后兜底：末尾错：あおい→あおう（1 字假名造不出）
}

/**
 * With a pair, colour follows the word's own transitivity: ji for intransitive, ta otherwise.
 * Without a pair, colour follows position: left gets ji, right gets ta.
 */
private fun tintFor(pair: TransitivityPair?, tx: TransitivityColors, d: WordDetail, isLeft: Boolean): Color =
    if (pair != null) (if (pair.isIntransitive(d.word.id)) tx.ji else tx.ta)
    else (if (isLeft) tx.ji else tx.ta)
