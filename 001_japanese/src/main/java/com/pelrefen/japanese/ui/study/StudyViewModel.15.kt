/*
 * Manages a study session served in batches of words for one mode and level. startNextBatch picks
 * word ids, either Chinese trap words or WorkoutQueue results passed through fillBatch, skipping
 * ids already served this session, then loads their details in id order. A non-empty batch resets
 * per-batch answer, interstitial and clock state, marks words without progress as new and hands
 * the queue to the engine. An empty batch shows a toast and completes the session instead.
 */
package com.pelrefen.japanese.ui.study

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.repository.WordRepository
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.platform.AppToast
import com.pelrefen.japanese.service.StudyClock
import com.pelrefen.japanese.service.WorkoutQueue
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class StudyViewModel(
    private val app: AppContainer,
    private val wordRepo: WordRepository,
    private val studyClock: StudyClock
) : ViewModel() {

    private val _uiState = MutableStateFlow(StudyUiState())

    /**
     * Must be set before startNextBatch runs, because reading an unset lateinit throws, and that
     * read happens inside the coroutine outside the try blocks.
     */
    private lateinit var currentMode: StudyMode
    private lateinit var currentLevel: String

    private val answeredIndices = mutableSetOf<Int>()

    private lateinit var sessionId: String

    private val interstitials = mutableMapOf<Int, InterventionCardData>()
    private val shownInterstitials = mutableSetOf<Int>()

    // 本批开始时还没有进度的全新词
    private val plannedNewIds = mutableSetOf<Long>()

    private var answeredCount = 0
    private var batchWordCount = 0

    // 跨批次记录本次会话已经发过的词 id，让"再来一批"不重复
    private val servedWordIds = mutableSetOf<Long>()


    /** 打开下一批：沿用当前模式和等级，重置会话状态并加载新一批词 */
    fun startNextBatch() {
        viewModelScope.launch {
            // 先进入加载态
            _uiState.value = _uiState.value.copy(isLoading = true)

            // Any failure while choosing ids yields an empty list, which ends the session below as
            // if nothing were left to practise.
            val ids: List<Long> = try {
                if (currentMode == StudyMode.CHINESE_TRAP) {
                    // 中陷阱不走调度队列，直接取中文陷阱词
                    wordRepo.getChineseTrapWords(currentLevel, 200)
                        .filter { it.id !in servedWordIds }   // 排除本次会话已发的词
                        .take(batchWordCount).map { it.id }
                } else {
                    // 其余模式：取到期词与新词，再用 fillBatch 补满本批
                    val fresh = WorkoutQueue.dueAndFreshIds(currentLevel, batchWordCount, app.database, exclude = servedWordIds.toSet())
                    // Asks for extra ids to cover ones served earlier: with a batch of 10 and 20
                    // already served, the limit is 30, served ids are dropped, and at most 10 are
                    // kept.
                    fillBatch(fresh, currentLevel, limit = batchWordCount + servedWordIds.size, mode = currentMode)
                        .filter { it !in servedWordIds }
                        .take(batchWordCount)
                }
            } catch (e: Throwable) { emptyList() }

            val details: List<WordDetail> = if (ids.isEmpty()) {
                emptyList()
            } else {
                try {
                    // 一次取回所有词详情
                    val raw = wordRepo.getWordDetails(ids)
                    // 按 ids 还原顺序
                    val map = raw.associateBy { it.word.id }
                    // Ids with no returned detail are dropped, so the batch can be shorter than
                    // ids.
                    ids.mapNotNull { map[it] }
                } catch (e: Throwable) {
                    emptyList()
                }
            }

            if (details.isEmpty()) {
                // 当日该等级可练的词都练过了：提示并结束会话
                _uiState.value = _uiState.value.copy(
                    isLoading = false
                )
                AppToast.show("这里能练的词今天都练过了，明天再来，或者换个等级")
                completeSessionNow()
                return@launch
            }

            recordSessionOnce()
            // Per-batch state is reset only once a non-empty batch exists, so the empty path
            // leaves it untouched.
            answeredIndices.clear(); answeredCount = 0
            interstitials.clear(); shownInterstitials.clear()
            sessionId = UUID.randomUUID().toString()
            studyClock.reset()   // 开新一批重置计时
            loadPriorProgress(details)   // 继承这些词的上次进度
            applyLoadedDetails(details)
            servedWordIds.addAll(details.map { it.word.id })
            // 计算本批全新词（没有进度或状态为 new）
            plannedNewIds.clear()
            for (d in details) {
                // A failed progress read counts the word as new.
                val prog = try { wordRepo.getProgress(d.word.id) } catch (e: Throwable) { null }
                if (prog == null || prog.status == "new") plannedNewIds.add(d.word.id)
            }
            prepareEngineForQueue(details)  // 批次队列交给引擎
            if (currentMode == StudyMode.TEST ||
                currentMode == StudyMode.FILL_BLANK
            ) {
                // details is non-empty here, so the first word always exists.
                loadTestOptions(details[0])
            }

        }
    }

}
