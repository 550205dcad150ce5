/*
 * Prepares a study queue and holds its screen state in one observable state flow.
 * prepareEngineForQueue takes the queue's word details. In CLASSIC and SIMPLE modes it flags
 * suspected-known words and picks one routed question for each of the other words. In every mode
 * it works out the spelling and Chinese-to-Japanese positions. It writes all of this into the
 * state in one update, then recomputes the answer gate.
 */
package com.pelrefen.japanese.ui.study

import androidx.lifecycle.ViewModel
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.repository.WordRepository
import com.pelrefen.japanese.domain.model.MemoryDimension
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.service.ExperimentPrefs
import com.pelrefen.japanese.service.QuestionRouter
import com.pelrefen.japanese.service.RoutedQuestion
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class StudyViewModel(
    private val app: AppContainer
) : ViewModel() {

    internal val wordRepo: WordRepository = app.wordRepository

    /**
     * Single state holder for the screen; prepareEngineForQueue replaces its routing fields
     * together through one copy.
     */
    internal val _uiState = MutableStateFlow(StudyUiState())
    /** 当前学习模式 */
    private var currentMode: StudyMode = StudyMode.SIMPLE

    /**
     * 为队列准备 routed / suspected / spellIndices / zhToJa；
     * TEST 模式下首题为中译日时加载选项。失败时静默忽略。
     */
    private suspend fun prepareEngineForQueue(details: List<WordDetail>) {
        // Any exception is swallowed, so a failure before the update below leaves the previous
        // routing fields in place.
        runCatching {
            val ids = details.map { it.word.id }
            // 只对 CLASSIC / SIMPLE 模式做可疑熟词检测
            val suspected = if (currentMode == StudyMode.CLASSIC || currentMode == StudyMode.SIMPLE) {
                wordRepo.filterSuspectedKnown(ids)
            } else emptySet<Long>()
            // 每词路由到的题；只在 CLASSIC / SIMPLE 模式下路由
            val routed = mutableMapOf<Int, RoutedQuestion>()
            if (currentMode == StudyMode.CLASSIC || currentMode == StudyMode.SIMPLE) {
                val goal = com.pelrefen.japanese.domain.model.LearningGoal.fromRaw(
                    getPrefs().getString("learning_goal", null)
                )
                // Runs before the active-dimension query below, so that query sees whatever this
                // call writes.
                com.pelrefen.japanese.service.MemoryUnitActivation.ensureReadingUnitsIfSameAsChinese(
                    app.database, ids, goal
                )
                // 每词已激活的维度
                val activeByContent = runCatching {
                    app.database.errorInterventionDao().activeDimensionsFor(ids)
                }.getOrDefault(emptyList()).groupBy({ it.contentId }, { MemoryDimension.fromRaw(it.dimension) })
                val dao = app.database.errorInterventionDao()
                details.forEachIndexed { i, d ->
                    if (d.word.id in suspected) return@forEachIndexed  // 可疑熟词跳过
                    // RECOGNITION is never routed; a word with no active entry gets no routed
                    // question.
                    val active = activeByContent[d.word.id]?.filterNotNull()?.filter { it != MemoryDimension.RECOGNITION }
                        ?: return@forEachIndexed
                    if (active.isEmpty()) return@forEachIndexed
                    // 每个已激活维度的近期记录
                    val recent = active.associateWith { dim ->
                        runCatching { dao.recentForDimension(d.word.id, dim.rawValue) }.getOrDefault(emptyList())
                    }
                    // Only the goal's dimensions that are active are ordered. The timestamp is the
                    // first wrong record, else the first correct one, else OffsetDateTime.MIN, so
                    // an untouched dimension counts as oldest.
                    val ordered = QuestionRouter.pickOrder(
                        goal.dimensions.filter { it in active },
                        { dim -> recent[dim]?.any { ev -> !ev.isCorrect } ?: false },  // 近期错
                        { dim -> recent[dim]?.firstOrNull { ev -> !ev.isCorrect }?.createdAt
                            ?: recent[dim]?.firstOrNull { ev -> ev.isCorrect }?.createdAt
                            ?: java.time.OffsetDateTime.MIN }  // 从未碰过 → 最早时间
                    )
                    // 取第一道能构建出的题；构不出则试下一个维度
                    for (dim in ordered) {
                        // The first dimension whose build returns non-null wins; if none does,
                        // index i stays absent from routed.
                        QuestionRouter.build(dim, goal, d, wordRepo)?.let {
                            // Keyed by queue position, not word id, so repeated words are routed
                            // separately.
                            routed[i] = it
                            return@forEachIndexed
                        }
                    }
                }
            }
            val spellIndices = testSpellIndicesFor(currentMode, details.size)
            // Example: six items with spellIndices {3} gives zhToJa {1, 5}.
            val zhToJa = if (currentMode == StudyMode.TEST) {
                // 奇数位且非拼写题：显中文答日文
                details.indices.filter { it % 2 == 1 && it !in spellIndices }.toSet()
            } else emptySet()
            _uiState.update { s ->
                s.copy(
                    routed = routed,
                    suspected = suspected,
                    ratingScaleTwo = ExperimentPrefs.ratingScaleTwo(getPrefs()),
                    zhToJa = zhToJa,
                    spellIndices = spellIndices,
                    answerGateOpen = false
                )
            }
            // Runs after the update, so the gate is computed from the new fields with
            // answerGateOpen first reset to false.
            recomputeAnswerGate()
            if (currentMode == StudyMode.TEST && details.isNotEmpty() && 0 in zhToJa) {
                loadTestOptions(details.first())
            }
        }
    }

} // end class StudyViewModel
