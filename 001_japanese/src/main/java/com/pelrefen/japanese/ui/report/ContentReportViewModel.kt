/*
 * Holds the state of a content-report form for a word, grammar or sentence target in one StateFlow
 * of ContentReportUi, and every setter updates it by copying. load() first asks the linker whether
 * the form may load. It then fetches meta from the source, lays server kind labels over the
 * target's own, and refills the draft if a report was already sent. claimKind decides which
 * pickers appear and whether a claim is built. submit() validates, blocks a second submit while
 * one is running, then sends the target (possibly with an example attached), the ordered kinds,
 * the trimmed body and the optional claim.
 */
package com.pelrefen.japanese.ui.report

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.data.exam.DefaultExamLinker
import com.pelrefen.japanese.data.exam.ExamLinker
import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.examLog
import com.pelrefen.japanese.data.exam.toExamState
import com.pelrefen.japanese.data.report.ContentReportClaim
import com.pelrefen.japanese.data.report.ContentReportKind
import com.pelrefen.japanese.data.report.ContentReportTarget
import com.pelrefen.japanese.data.report.ReportRepository
import com.pelrefen.japanese.data.report.ReportSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 内容纠错表单状态。
 */
class ContentReportViewModel(
    val target: ContentReportTarget,
    val examples: List<Pair<String, String>> = emptyList(),
    private val source: ReportSource = ReportRepository,
    private val linker: ExamLinker = DefaultExamLinker,
) : ViewModel() {

    /**
     * Starts with the target's own kinds as labels, so the checkboxes can render before load()
     * returns.
     */
    private val _ui = MutableStateFlow(ContentReportUi(kindLabels = target.kinds))
    val ui: StateFlow<ContentReportUi> = _ui.asStateFlow()

    /**
     * 当前取证争议类型:语法目标恒为 null;否则按勾选取 furigana / text,都没勾即 null。
     */
    val claimKind: String?
        get() = when {
            // Grammar never yields a claim. When both boxes are checked, furigana wins over text.
            target is ContentReportTarget.Grammar -> null
            "furigana" in _ui.value.selected -> "furigana"
            "text" in _ui.value.selected -> "text"
            else -> null
        }

    /** 是否展示分词钉词栏:课文/书的内容纠错,且选中字面/读音取证争议。 */
    val showsTokenPicker: Boolean
        get() = target.isSentence && claimKind != null && target.tokens.isNotEmpty()

    /** 已钉词的读音;未钉词或读音为空即 null。 */
    val pickedTokenReading: String?
        get() = _ui.value.pickedToken?.let { target.tokens.getOrNull(it) }?.reading?.takeIf { it.isNotEmpty() }

    /** 在原文里点选要钉的词(再点同一个取消)。 */
    fun pickToken(i: Int) = _ui.update {
        // Tapping the same index again unpicks it: with pickedToken 3, pickToken(3) gives null and
        // pickToken(5) gives 5.
        it.copy(pickedToken = if (it.pickedToken == i) null else i, error = null)
    }

    /**
     * 词的卡片例句栏:仅词目标 + 勾了例句类型 + 卡片真带例句时展示。
     */
    val showsExamplePicker: Boolean
        get() = target is ContentReportTarget.Word && "example" in _ui.value.selected && examples.isNotEmpty()

    /** 拉取 meta;已提交过则回显进草稿。 */
    fun load() {
        // Loading is set and the old error cleared before the coroutine starts, so a retry shows
        // loading at once.
        _ui.update { it.copy(state = ExamLoadState.Loading, error = null) }
        viewModelScope.launch {
            // A non-null result from ensure() is written directly as the load state, and the meta
            // fetch is skipped.
            linker.ensure()?.let { blocked ->
                _ui.update { it.copy(state = blocked) }
                return@launch
            }
            try {
                val m = source.contentMeta(target)
                val labels = m.kindLabels ?: emptyMap()
                // Labels override per key, and keys missing from the map keep their local label:
                // kinds a/"A", b/"B" with labels {a:"X"} give a/"X", b/"B". A null or empty map
                // keeps target.kinds as is.
                val withLabels = if (labels.isEmpty()) target.kinds
                    else target.kinds.map { k -> ContentReportKind(k.key, labels[k.key] ?: k.label) }
                _ui.update {
                    // Only a previously reported target overwrites the draft fields. The surface
                    // is matched to the first token with the same surface, so a repeated word maps
                    // to its earliest position, and no match leaves nothing picked.
                    if (m.isReported) {
                        // token_surface 映回原文里第一个同形词的 index
                        val pick = m.tokenSurface?.takeIf { s -> s.isNotEmpty() }?.let { s ->
                            target.tokens.indexOfFirst { t -> t.surface == s }.takeIf { idx -> idx >= 0 }
                        }
                        it.copy(
                            state = ExamLoadState.Ready,
                            meta = m,
                            kindLabels = withLabels,
                            selected = m.kinds.orEmpty().toSet(),
                            body = m.body.orEmpty(),
                            claimed = m.claimed.orEmpty(),
                            pickedToken = pick,
                        )
                    } else it.copy(state = ExamLoadState.Ready, meta = m, kindLabels = withLabels)
                }
            } catch (e: Exception) {
                examLog("Report", "纠错 meta 拉取失败：${e.message}")
                // The exception is turned into a failure load state, so the UI can show the error
                // instead of the form.
                _ui.update { it.copy(state = e.toExamState()) }
            }
        }
    }

    fun toggle(key: String) {
        _ui.update {
            val next = it.selected.toMutableSet()
            // add returns false when the key was already checked, and the key is then removed, so
            // each call flips one checkbox.
            val wasPicked = !next.add(key)
            if (wasPicked) next.remove(key)
            // 取消勾选例句类型时顺手清掉已选例句
            val drop = wasPicked && key == "example"
            // Dropping pickedExample keeps a stale index from coming back if example is checked
            // again later.
            it.copy(selected = next, pickedExample = if (drop) null else it.pickedExample, error = null)
        }
    }

    fun setBody(v: String) = _ui.update { it.copy(body = v, error = null) }

    fun setClaimed(v: String) = _ui.update { it.copy(claimed = v, error = null) }

    /**
     * Same toggle rule as pickToken: the same index clears the pick.
     */
    fun pickExample(i: Int?) = _ui.update { it.copy(pickedExample = if (it.pickedExample == i) null else i) }

    /** 校验通过返回 null,否则返回给用户看的原因。 */
    fun validate(): String? {
        val u = _ui.value
        val body = u.body.trim()
        val claimed = u.claimed.trim()
        // Both checks use the trimmed text, so a body of only spaces counts as empty.
        if (u.selected.isEmpty() && body.isEmpty()) return "勾一个类型，或者写一句哪里不对"
        // The limit counts characters of the trimmed body, up to MAX_BODY.
        if (body.length > MAX_BODY) return "说明最多 $MAX_BODY 个字"
        // Runs only for a furigana claim with a value; an empty claimed value passes here, and
        // buildClaim then returns null.
        if (claimKind == "furigana" && claimed.isNotEmpty() && !ContentReportClaim.isPlainHiragana(claimed)) {
            return "读音请用平假名填写"
        }
        // 课文/书的取证须先钉住是哪个词
        if (target.isSentence && claimKind != null && claimed.isNotEmpty() &&
            target.tokens.isNotEmpty() && u.pickedToken == null
        ) {
            // buildClaim returns null for a sentence target with no picked token, so this keeps a
            // filled claim from being silently dropped.
            return "先在原文里点一下是哪个词"
        }
        return null
    }

    /** 构造取证争议;无争议类型、未填纠正值或未钉词 → null。 */
    fun buildClaim(): ContentReportClaim? {
        val kind = claimKind ?: return null
        val claimed = _ui.value.claimed.trim()
        if (claimed.isEmpty()) return null
        return when (val t = target) {
            is ContentReportTarget.Word -> ContentReportClaim(
                claimedKind = kind, claimed = claimed,
                tokenSurface = t.surfaceForm, tokenReading = t.reading,
            )
            is ContentReportTarget.ArticleLine, is ContentReportTarget.BookSentence -> {
                // getOrNull returns null for an index outside the current token list instead of
                // throwing.
                val i = _ui.value.pickedToken ?: return null
                val token = t.tokens.getOrNull(i) ?: return null
                // contexts returns a pair: first becomes leftContext, second rightContext.
                val ctx = ContentReportClaim.contexts(t.displayTitle, t.tokens, i)
                ContentReportClaim(
                    claimedKind = kind, claimed = claimed,
                    tokenSurface = token.surface, tokenReading = token.reading,
                    leftContext = ctx.first, rightContext = ctx.second,
                )
            }
            is ContentReportTarget.Grammar -> null  // claimKind 已恒 null,不可达
        }
    }

    /** 把选中的例句钉进词 target。 */
    fun targetWithExample(): ContentReportTarget {
        // Only word targets carry an example, so every other target is returned unchanged.
        val word = target as? ContentReportTarget.Word ?: return target
        if ("example" !in _ui.value.selected) return target
        val i = _ui.value.pickedExample ?: return target
        // An index outside examples falls back to the plain target.
        if (i !in examples.indices) return target
        return word.copy(example = examples[i].first, exampleTranslation = examples[i].second)
    }

    /** 按 kindLabels 顺序给出已勾选的类型。 */
    fun orderedKinds(): List<String> =
        _ui.value.kindLabels.map { it.key }.filter { it in _ui.value.selected }

    fun submit() {
        validate()?.let {
            _ui.update { s -> s.copy(error = it) }
            return
        }
        // Checked after validation, so only one submit request is in flight at a time.
        if (_ui.value.submitting) return
        _ui.update { it.copy(submitting = true, error = null) }
        viewModelScope.launch {
            try {
                // State is read when the coroutine runs, so these values are the ones sent.
                val receipt = source.submitContent(
                    targetWithExample(), orderedKinds(), _ui.value.body.trim(), buildClaim(),
                )
                _ui.update { it.copy(submitting = false, receipt = receipt) }
            } catch (e: Exception) {
                examLog("Report", "内容纠错提交失败：${e.message}")
                // Falls back to a generic message when the exception has none.
                _ui.update { it.copy(submitting = false, error = e.message ?: "提交失败，稍后再试") }
            }
        }
    }

    companion object {
        /**
         * Used both for the length check and in its error message.
         */
        const val MAX_BODY = 300
    }
}
