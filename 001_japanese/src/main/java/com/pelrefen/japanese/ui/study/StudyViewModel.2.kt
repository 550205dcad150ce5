/*
 * Turns a planned list of study items into a deduplicated word queue with intervention cards
 * pinned to queue positions, and starts mock test rounds. initSession first clears all per-session
 * state, then walks the plan once: it collects word ids and binds each pending intervention to the
 * next word. A coroutine then loads word details, remaps those bindings onto the detail order, and
 * runs progress loading, detail application, engine preparation and the check for a card before
 * word 0, in that order. startTest stores the format and count in the UI state, then loads test
 * words with a preset-id fallback.
 */
package com.pelrefen.japanese.ui.study

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.data.repository.WordRepository
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.domain.model.TestQuestionMix
import com.pelrefen.japanese.service.PlannedItem
import com.pelrefen.japanese.service.SessionPlanner
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class StudyViewModel(
    private val wordRepo: WordRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(StudyUiState())
    private var currentMode = StudyMode.CLASSIC
    private var currentLevel = "N5"
    private val answeredIndices = mutableSetOf<Int>()
    /**
     * Stays empty until initSession assigns a fresh random UUID; every call gets a new id.
     */
    private var sessionId = ""
    /** 插播干预卡：key 为 details 中的位置 idx。 */
    private val interstitials = mutableMapOf<Int, InterventionCardData>()
    /** 已展示过的插播卡 key 集合，避免重复展示。 */
    private val shownInterstitials = mutableSetOf<Int>()
    /** 规划为新词的 wordId 集合。 */
    private val plannedNewIds = mutableSetOf<Long>()
    private var answeredCount = 0
    private var batchWordCount = 0
    private var testFormat = TestQuestionMix.MIXED
    /** 本会话待产出的 grammarId 列表。 */
    private var pendingGrammarIds: List<Long> = emptyList()

    /**
     * 新编排入口：根据 [items] 决定复习词列表 + 插播卡 + grammar grants。
     * 目前等价于把 items 投影为 (words, interstitials, grammarIds)。
     */
    fun initSession(items: List<PlannedItem>) {
        // Falls back to N5 when the "jlpt_target" preference is absent or null.
        currentLevel = getPrefs().getString("jlpt_target", "N5") ?: "N5"
        currentMode = StudyMode.CLASSIC
        setCanContinueBatches(false)
        answeredIndices.clear()
        interstitials.clear()
        shownInterstitials.clear()
        plannedNewIds.clear()
        answeredCount = 0
        sessionId = UUID.randomUUID().toString()
        pendingGrammarIds = SessionPlanner.grammarIdsOf(items)

        // 复习词：去重 wordId；按 items 顺序保留首次出现顺序
        val wordIds = ArrayList<Long>()
        // pending interventions 累积到当前位置之前，正式显示在「下一个 word」index 处
        val pendingInterventions = ArrayList<PlannedItem.Intervention>()
        // Keys are indices into wordIds, not into details. Insertion order keeps the cards in plan
        // order.
        val interventionAt = LinkedHashMap<Int, MutableList<PlannedItem.Intervention>>()

        for (item in items) {
            when (item) {
                is PlannedItem.Review -> {
                    if (!wordIds.contains(item.wordId)) wordIds.add(item.wordId)
                }
                is PlannedItem.New -> {
                    // Only a first occurrence counts as new. For [Review 7, New 7], word 7 is
                    // queued once and is not added to plannedNewIds.
                    if (!wordIds.contains(item.wordId)) {
                        wordIds.add(item.wordId)
                        plannedNewIds += item.wordId
                    }
                }
                is PlannedItem.Intervention -> {
                    // 暂存；等下一个 word 物化在 wordIds 中后绑定位置
                    pendingInterventions += item
                }
                is PlannedItem.Grammar -> {
                    // 已记入 pendingGrammarIds
                }
            }
            // 一旦碰到下一个 word（Review/New），把累积的 pending interventions 落到该 word 之前
            if (item is PlannedItem.Review || item is PlannedItem.New) {
                if (pendingInterventions.isNotEmpty()) {
                    // A duplicate word appends nothing, so the cards bind to the most recently
                    // appended word. For [Review 3, Intervention A, Review 5], wordIds is [3, 5]
                    // and A binds at index 1. Interventions after the last word are never bound.
                    val nextIdx = wordIds.lastIndex
                    interventionAt.getOrPut(nextIdx) { ArrayList() }.addAll(pendingInterventions)
                    pendingInterventions.clear()
                }
            }
        }

        // An empty queue resets the state to not loading and starts no coroutine.
        if (wordIds.isEmpty()) {
            _uiState.value = StudyUiState(isLoading = false, level = currentLevel)
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            val details = wordRepo.getWordDetails(wordIds)
            // interventionAt 的 key 是「wordIds 中的 idx」；wordRepo 返回顺序可能被打乱 → 把 idx 转 wordId 再映射到 details 中的 idx
            val wordIdToDetailIdx = details.withIndex().associate { it.value.word.id to it.index }
            interventionAt.forEach { (wordIdsIdx, ivs) ->
                val targetWordId = wordIds.getOrNull(wordIdsIdx) ?: return@forEach
                val predDetailIdx = wordIdToDetailIdx[targetWordId] ?: return@forEach
                var current = predDetailIdx
                ivs.forEach { iv ->
                    // 同一位置多个插播时，依次递增避免冲突
                    while (current in interstitials && current < details.size) current++
                    if (current >= details.size) return@forEach
                    // The target comes from the loaded details first and is fetched singly
                    // otherwise. If neither finds it, the card is dropped.
                    val target = details.firstOrNull { it.word.id == iv.item.wordId }
                        ?: wordRepo.getWordDetail(iv.item.wordId)
                        ?: return@forEach
                    // A null confusableWordId yields a card with no confusable word.
                    val confusable = iv.item.confusableWordId?.let { wordRepo.getWordDetail(it) }
                    interstitials[current] = InterventionCardData(iv.item, target, confusable)
                }
            }
            // 加载既往答题进度
            loadPriorProgress(details)
            applyLoadedDetails(details)
            prepareEngineForQueue(details)
            // 检查有没有需要在第 0 个 word 之前插播的卡
            maybeShowInterstitial(0)
        }
    }

    /**
     * Only records the count; no session is started.
     */
    fun setTestWordCount(count: Int) {
        _uiState.value = _uiState.value.copy(testWordCount = count)
    }

    /**
     * 启动模拟测试会话。
     *  - [wordCount] 一轮题数
     *  - [format] 题型比例（default MIXED）
     *  - [presetWordIds] 预设 wordId 列表；非空时优先于 [StudyUiState.testPresetWordIds]
     *
     * presetWordIds 兜底：调用方未提供时回退到 [_uiState] 中的 testPresetWordIds。
     */
    fun startTest(
        wordCount: Int,
        format: TestQuestionMix = TestQuestionMix.MIXED,
        presetWordIds: List<Long>? = null,
    ) {
        testFormat = format
        // An explicit preset replaces the stored one, while null keeps the previous preset.
        _uiState.value = _uiState.value.copy(
            isLoading = true,
            showTestSetup = false,
            testWordCount = wordCount,
            testPresetWordIds = presetWordIds ?: _uiState.value.testPresetWordIds,
        )
        batchWordCount = wordCount
        // An explicitly passed empty list stays empty, but an empty stored preset becomes null.
        val effectivePreset: List<Long>? =
            presetWordIds ?: _uiState.value.testPresetWordIds.takeIf { it.isNotEmpty() }
        // currentLevel stays N5 unless initSession has read the preference.
        loadWords(currentLevel, StudyMode.TEST, wordCount, presetWordIds = effectivePreset)
    }

}
