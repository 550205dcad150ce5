/*
 * Keeps the text extraction screen's state in a single StateFlow, and every public method replaces
 * that state with a modified copy. extractWords trims the input, rejects text that has no
 * Japanese, classifies it on a background dispatcher, scans for words that carry a Chinese trap
 * note and then publishes the result. The classification is shared with the reading page through
 * ReadingSessionHolder.current in both directions: extraction and category edits write to it, and
 * the collector in init pulls the reading page's edits back. Word lists load when the object is
 * created, reload after a list is created, and survive reset.
 */
package com.pelrefen.japanese.ui.tools

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.model.TrapHighlighter
import com.pelrefen.japanese.service.ArticleClassification
import com.pelrefen.japanese.service.ArticleWordCategory
import com.pelrefen.japanese.service.ArticleWordClassifier
import com.pelrefen.japanese.service.JapaneseChars
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TextExtractorViewModel : ViewModel() {

    private val app = AppContainer.instance

    private val _uiState = MutableStateFlow(TextExtractorUiState())
    val uiState: StateFlow<TextExtractorUiState> = _uiState.asStateFlow()

    init {
        loadWordLists()
        // 阅读页改了大类后，把同一文本的结果同步回来
        viewModelScope.launch {
            // An update is accepted only while a result is shown and its text matches the current
            // classification's text, so a session for other text, or a null after reset, leaves
            // this screen unchanged.
            ReadingSessionHolder.current.collect { c ->
                if (c != null && _uiState.value.hasExtracted &&
                    c.text == _uiState.value.classification?.text
                ) {
                    _uiState.value = _uiState.value.copy(classification = c)
                }
            }
        }
    }

    fun updateInput(text: String) {
        _uiState.value = _uiState.value.copy(inputText = text)
    }

    fun extractWords() {
        val text = _uiState.value.inputText.trim()
        // Blank or whitespace-only input returns without touching the state.
        if (text.isBlank()) return
        if (!JapaneseChars.containsJapanese(text)) {
            _uiState.value = _uiState.value.copy(
                hasExtracted = true,
                errorMessage = "未检测到日语内容",
                classification = null,
            )
            return
        }
        viewModelScope.launch {
            // The old result is cleared before the background work starts, so no stale items are
            // shown while loading.
            _uiState.value = _uiState.value.copy(
                isExtracting = true, hasExtracted = false, errorMessage = null, classification = null,
            )
            val cls = withContext(Dispatchers.Default) {
                ArticleWordClassifier.fromApp(app).classify(text)
            }

            val traps = scanTraps(cls)
            val trapMatches = TrapHighlighter.matches(text, TrapHighlighter.surfaces(traps.map { it.word }))
            // For example, no items, no traps and 5 content tokens gives the "all already in your
            // word bank" message, while the same result with 0 content tokens gives the "try
            // longer text" message.
            val message = when {
                cls.items.isEmpty() && traps.isEmpty() && cls.contentTokenCount > 0 ->
                    "输入文本中的词已全部在你的词库中"
                cls.items.isEmpty() && traps.isEmpty() ->
                    "未在词库中匹配到词条，请尝试更长的文本"
                else -> null
            }
            // 新提取：重置展开为默认仅"长期词库"，并把结果暂存到阅读页。
            ReadingSessionHolder.current.value = cls
            _uiState.value = _uiState.value.copy(
                isExtracting = false,
                hasExtracted = true,
                errorMessage = message,
                classification = cls,
                expanded = setOf(ArticleWordCategory.LONG_TERM),
                trapHits = traps,
                trapMatches = trapMatches,
            )
        }
    }

    /** 陷阱检测：扫描已分类条目 + 未入库 content 词。 */
    private suspend fun scanTraps(cls: ArticleClassification): List<ExtractedWordUi> {
        // Mastered ids are fetched once up front, so each trap word is flagged with a set lookup
        // instead of its own query.
        val masteredIds = app.wordRepository.getMasteredWordIds().toSet()
        val out = mutableListOf<ExtractedWordUi>()
        // seen spans both passes, so each word id appears at most once, and classified items take
        // precedence over lemma lookups.
        val seen = mutableSetOf<Long>()
        cls.items.forEach { item ->
            val w = item.word ?: return@forEach
            val tf = w.chineseTrap
            if (!tf.isNullOrBlank() && seen.add(w.id)) {
                out.add(ExtractedWordUi(w, masteredIds.contains(w.id)))
            }
        }
        // The second pass covers content tokens with no item key. Each distinct lemma is looked up
        // by exact match, and lemmas with no matching word are skipped.
        val lemmas = cls.tokens.filter { it.itemKey == null && it.token.pos.isContent }
            .map { it.token.lemma }.distinct()
        for (lemma in lemmas) {
            val w = app.wordRepository.findWordExact(lemma) ?: continue
            val tf = w.chineseTrap
            if (!tf.isNullOrBlank() && seen.add(w.id)) {
                out.add(ExtractedWordUi(w, masteredIds.contains(w.id)))
            }
        }
        return out
    }

    fun toggleExpanded(category: ArticleWordCategory) {
        val cur = _uiState.value.expanded
        _uiState.value = _uiState.value.copy(
            expanded = if (category in cur) cur - category else cur + category,
        )
    }

    /** 改动 item 大类，并同步到阅读页。 */
    fun setCategory(key: String, category: ArticleWordCategory) {
        // Without a shown classification there is nothing to edit.
        val cls = _uiState.value.classification ?: return
        val updated = cls.withCategory(key, category)
        ReadingSessionHolder.current.value = updated
        _uiState.value = _uiState.value.copy(classification = updated)
    }

    // ---- 添加到词单 ----
    fun loadWordLists() {
        viewModelScope.launch {
            // On failure the previously loaded lists stay as they were.
            runCatching { app.wordRepository.getAllWordLists() }
                .onSuccess { lists -> _uiState.value = _uiState.value.copy(wordLists = lists) }
        }
    }

    /** 一键加入：将长期词库 items 的 word_id 全部加入目标词单。 */
    fun addLongTermToList(listId: Long) {
        viewModelScope.launch {
            var added = 0
            // Each id is added on its own, and failed additions are not counted, so the toast
            // reports only successful adds.
            _uiState.value.longTermWordIds.forEach { wid ->
                runCatching { app.wordRepository.addToWordList(listId, wid) }
                    .onSuccess { added++ }
            }
            _uiState.value = _uiState.value.copy(toastMessage = "已将 $added 个词加入词单")
        }
    }

    /** 创建词单并加入长期词库全部词。 */
    fun createListAndAddAll(name: String) {
        viewModelScope.launch {
            val clean = name.trim()
            if (clean.isBlank()) return@launch
            runCatching {
                // The new list's id is passed to addLongTermToList, which launches its own
                // coroutine. If creation throws, both following calls are skipped.
                val id = app.wordRepository.createWordList(clean, "📝")
                addLongTermToList(id)
                loadWordLists()
            }.onFailure {
                _uiState.value = _uiState.value.copy(toastMessage = "创建词单失败")
            }
        }
    }

    fun reset() {
        ReadingSessionHolder.current.value = null
        // Clearing the shared session also drops the result from the reading page. Only the loaded
        // word lists carry over.
        _uiState.value = TextExtractorUiState(
            inputText = "",
            wordLists = _uiState.value.wordLists,
        )
    }

    fun consumeToast() {
        // Resetting to null lets a later identical toast message register as a new StateFlow
        // value, since equal values are not re-emitted.
        _uiState.value = _uiState.value.copy(toastMessage = null)
    }
}
