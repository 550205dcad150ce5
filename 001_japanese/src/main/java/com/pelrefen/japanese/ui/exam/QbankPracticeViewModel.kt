/*
 * Runs one question-bank practice session. load confirms identity through the linker, fetches a
 * batch and marks it Ready, and applyIndex then shows each question and pulls its meta. Normal
 * runs answer through choose then pickConfidence, which returns a graded result. Mock papers
 * answer through choose then submitMock, which uploads in the background and never shows
 * correctness. finish waits for those uploads, re-sends any that failed, and then closes the
 * session. Visible state lives in one MutableStateFlow replaced through copy. Beside it sit plain
 * fields shared by the coroutines on viewModelScope: timing, pending mock answers, upload jobs and
 * a meta write counter.
 */
package com.pelrefen.japanese.ui.exam

import com.pelrefen.japanese.AppContainer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.data.exam.DefaultExamLinker
import com.pelrefen.japanese.data.exam.ExamLinker
import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.QbankConfidence
import com.pelrefen.japanese.data.exam.QbankErrorReason
import com.pelrefen.japanese.data.exam.QbankFinishResult
import com.pelrefen.japanese.data.exam.QbankReportKind
import com.pelrefen.japanese.data.exam.QbankRepository
import com.pelrefen.japanese.data.exam.QbankSource
import com.pelrefen.japanese.data.exam.examLog
import com.pelrefen.japanese.data.exam.toExamState
import com.pelrefen.japanese.service.StudyActivityClock
import com.pelrefen.japanese.service.StudyClock
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 题库答题 ViewModel —— 取题→作答→交卷, 附收藏/笔记/举报与计时。
 * 模拟卷逐题后台提交、不回显对错; 其余作答先选信心再回显结果。
 */
class QbankPracticeViewModel(
    /// 专项 entry 的标题/空态文案由此给出。
    val entry: QbankEntry,
    private val source: QbankSource = QbankRepository,
    // 取题前确认考试身份; 返回非空状态就直接显示它。默认 DefaultExamLinker.
    private val linker: ExamLinker = DefaultExamLinker,
    private val choiceFeedbackMs: Long = 0,
    // 计时钟开关; false 时只算一次剩余时间, 不起 ticker. 默认 true.
    private val tickerEnabled: Boolean = true,
    private val activityClock: StudyActivityClock = StudyActivityClock.shared,
    // 耗时源: 默认读系统钟。
    private val now: () -> Long = { System.currentTimeMillis() },
    // 交卷后回调本次已确认的作答数。
    private val onCompleted: suspend (confirmed: Int) -> Unit = {},
) : ViewModel() {

    // Only ListKind entries get a title here, and load never sets one, so other entries keep a
    // null title.
    private val _ui = MutableStateFlow(QbankPracticeUi(kindLabel = (entry as? QbankEntry.ListKind)?.kind?.label))
    val ui = _ui.asStateFlow()

    // startedAt is reset by load. questionShownAt is reset by every applyIndex. completedAt
    // freezes the end of the active span once finish has run.
    private var startedAt = now()
    private var questionShownAt = now()
    private var completedAt: Long? = null
    // 模拟卷尚未确认落库的作答, 交卷前补传
    private val pendingMockAnswers = mutableMapOf<Int, PendingMockAnswer>()
    // Holds one upload job per question id. A newer upload for the same question joins the older
    // job first, so uploads for a question run in order. finish joins them all before re-sending.
    private val mockUploads = mutableMapOf<Int, Job>()
    private var loadJob: Job? = null
    private val studyClock = StudyClock()
    // Set by finish. After that, flushStudyTime returns at once, so nothing more is credited.
    private var clockStopped = false
    // Bumped by every favorite, note or report write. loadMeta compares it against its own
    // snapshot to drop replies that are now stale.
    private var metaWrites = 0
    // 本地计时: 有 budgetSec 就倒数。
    private var deadlineMs: Long? = null
    private var timerJob: Job? = null

    // Data-class equality includes the random id, so two answers with the same choice still
    // differ. Removal by == therefore only drops the exact instance that was uploaded, never a
    // newer answer.
    private data class PendingMockAnswer(
        val chosen: Int,
        val durationMs: Int,
        val sessionId: Int,
        val id: String = UUID.randomUUID().toString(),
    )

    // 把尚未计入的学习秒数记上
    fun flushStudyTime() {
        if (clockStopped) return
        /**
         * The span runs from startedAt to completedAt, or to now while the session is still open.
         */
        val active = activityClock.activeSeconds(startedAt, completedAt ?: now())
        val seconds = studyClock.pending(active)
        /**
         * The total is marked credited before the launch, so a second call that arrives before
         * recording finishes does not credit the same seconds twice.
         */
        studyClock.markCredited(active)
        if (seconds <= 0) return
        viewModelScope.launch { AppContainer.instance.sessionRecorder.recordStudySeconds(seconds) }
    }

    /** 正在取题或已有题就不重拉. */
    fun load() {
        // Guards against a second fetch while one is in flight.
        if (loadJob?.isActive == true) return
        // Also skips the fetch once a non-empty batch is Ready, so calling load again, for example
        // on recomposition, keeps progress.
        if (_ui.value.state.isReady() && _ui.value.questions.isNotEmpty()) return
        _ui.update { it.copy(state = ExamLoadState.Loading) }
        loadJob = viewModelScope.launch {
            // 身份未就绪时显示 linker 给的状态.
            linker.ensure()?.let { e ->
                _ui.update { it.copy(state = e) }
                // On a linker state the session timing fields are left untouched.
                return@launch
            }
            // Timing is reset only after identity is confirmed, so time spent waiting on the
            // linker is not counted.
            startedAt = now()
            completedAt = null
            studyClock.reset()
            clockStopped = false
            val isSim = entry.isMock
            try {
                val batch = when (val e = entry) {
                    // 专项列表: 空态文案随 kind 走.
                    is QbankEntry.ListKind ->
                        source.list(e.kind, e.bank, e.limit).also {
                            // An empty list ends with Empty carrying the kind's hint, and
                            // return@launch skips the Ready update below.
                            if (it.questionList.isEmpty()) {
                                _ui.update { s -> s.copy(state = ExamLoadState.Empty(e.kind.emptyHint)) }
                                return@launch
                            }
                        }
                    is QbankEntry.Questions ->
                        source.fetchQuestions(
                            bank = e.bank, mode = e.mode, section = e.section,
                            mondaiNo = e.mondaiNo, paperId = e.paperId, limit = e.limit,
                        ).also { b ->
                            // 模拟卷额度不够整卷: 拦在取题这步.
                            if (b.mockBlocked == true) {
                                // mockNeed is shown as the paper's question count; both counts
                                // fall back to 0 when absent.
                                val used = b.mockNeed ?: 0
                                val hint = "实战模拟要整卷做完（这一场 $used 题），你今天还剩 ${b.mockRemaining ?: 0} 题额度。\n可以先做「随机练习」，或者开通会员。"
                                _ui.update {
                                    it.copy(
                                        state = ExamLoadState.Quota(hint),
                                        quotaHint = hint,
                                    )
                                }
                                return@launch
                            }
                            // An empty batch becomes Quota when quotaExhausted is true, otherwise
                            // Empty.
                            if (b.questionList.isEmpty()) {
                                _ui.update {
                                    it.copy(state = if (b.quotaExhausted == true) ExamLoadState.Quota("今天的免费额度用完了") else ExamLoadState.Empty("这个范围是空的"))
                                }
                                return@launch
                            }
                            // 模拟卷抽到了哪张卷(没有 paper_title 就不提示)
                            if (isSim && b.paperTitle.isNullOrEmpty().not()) {
                                // The paper toast appears only for mock entries with a non-empty
                                // paperTitle.
                                _ui.update { it.copy(toast = "这次抽到：${b.paperTitle}") }
                            }
                        }
                }
                // sessionId falls back to 0, which makes finish produce a local-only result. total
                // falls back to the list size. Cached answers are cleared for the new batch.
                _ui.update {
                    it.copy(
                        state = ExamLoadState.Ready,
                        sessionId = batch.sessionId ?: 0,
                        isMock = isSim,
                        bankName = batch.bankName ?: "",
                        paperTitle = batch.paperTitle,
                        questions = batch.questionList,
                        passages = batch.passages ?: emptyMap(),
                        lockedCount = batch.locked ?: 0,
                        total = batch.total ?: batch.questionList.size,
                        timed = batch.timed == true,
                        budgetSec = batch.timeBudgetSec ?: 0,
                        answers = emptyMap(),
                    )
                }
                // Runs after Ready so questions are already set; otherwise applyIndex would find
                // no question and return.
                applyIndex(0)
                // The countdown starts only for timed batches with a positive budget.
                if (_ui.value.timed && _ui.value.budgetSec > 0) startTimer()
            } catch (e: Exception) {
                examLog("Qbank", "取题失败：${e.message}")
                // Fetch errors are mapped to a load state through toExamState.
                _ui.update { it.copy(state = e.toExamState()) }
            }
        }
    }

    // —— 换题 / 题间导航 ——

    /// 切到第 i 题: 非模拟卷回填本地已有的作答结果; 收藏/笔记/举报清空, 等 meta 拉回来再填.
    fun applyIndex(i: Int) {
        val s = _ui.value
        // An out-of-range index is a no-op.
        val q = s.questions.getOrNull(i) ?: return
        questionShownAt = now()
        val saved = s.answers[q.id]
        _ui.update { cur ->
            val la = saved?.takeIf { !cur.isMock }
            cur.copy(
                index = i,
                phase = if (la?.result != null) PracticePhase.RESULT else PracticePhase.CHOOSING,
                chosen = saved?.chosen,
                confidence = la?.confidence,
                result = la?.result,
                errorReason = la?.errorReason,
                passageOpen = true,
                passageCnOpen = false,
                explainDetailOpen = false,
                intensive = false,
                favorited = false,
                note = "", reported = false, reportStatus = "", reportReply = "",
            )
        }
        // Meta arrives asynchronously. Favorite, note and report fields stay cleared until
        // loadMeta fills them, or for good if it fails.
        viewModelScope.launch { loadMeta(q.id) }
    }

    fun next() {
        // On the last question, next submits the paper instead of moving on.
        if (_ui.value.isLast) finish() else applyIndex(_ui.value.index + 1)
    }
    fun previous() {
        // On the first question, previous does nothing.
        if (!_ui.value.isFirst) applyIndex(_ui.value.index - 1)
    }

    // 作答耗时: 当前题停留毫秒
    private fun questionDurationMs(): Int = activityClock.responseMilliseconds(questionShownAt) ?: 0

    // —— 作答 ——

    /// 选项: 非模拟卷→先选信心; 模拟卷→直接提交, 不回显。
    fun choose(optionIndex: Int) {
        val s = _ui.value
        // Ignored once a result is shown, while a submit is in flight, or after the paper is
        // finished.
        if (s.phase == PracticePhase.RESULT || s.submitting || s.finishResult != null) return
        // Study time is credited on every choice, not only at finish.
        flushStudyTime()
        if (s.isMock) {
            _ui.update { it.copy(chosen = optionIndex) }
            submitMock(optionIndex)
        } else {
            // A normal choice waits in CONFIDENCE until pickConfidence submits it.
            _ui.update { it.copy(phase = PracticePhase.CONFIDENCE, chosen = optionIndex) }
        }
    }

    /// 选信心 → 提交 → 回显结果.
    fun pickConfidence(c: QbankConfidence) {
        val s = _ui.value
        val q = s.current ?: return
        val choice = s.chosen ?: return
        // Runs only straight after a choice and never during another submit.
        if (s.phase != PracticePhase.CONFIDENCE || s.submitting) return
        // 同题已有结果直入 RESULT, 不重复提交.
        s.answers[q.id]?.result?.let { prev ->
            _ui.update { it.copy(phase = PracticePhase.RESULT, confidence = c, result = prev) }
            return
        }
        // Dwell time is read before the launch, so network time is not counted as answer time.
        val durMs = questionDurationMs()
        // submitting blocks repeat picks, further choices and finish until the request returns.
        _ui.update { it.copy(confidence = c, submitting = true) }
        viewModelScope.launch {
            try {
                // No error reason, and the final false marks a non-mock answer.
                val r = source.answer(s.sessionId, q.id, choice, c, null, durMs, false)
                // 作答成功才缓存本题.
                _ui.update { cur ->
                    val same = cur.current?.id == q.id
                    cur.copy(
                        phase = if (same) PracticePhase.RESULT else cur.phase,
                        result = if (same) r else cur.result,
                        submitting = false,
                        answers = cur.answers + (q.id to LocalAnswer(choice, c, r)),
                    )
                }
            } catch (e: Exception) {
                examLog("Qbank", "作答失败：${e.message}")
                // 失败: 清掉信心重选, 不缓存.
                _ui.update {
                    // phase stays CONFIDENCE and chosen is kept, so only confidence has to be
                    // picked again.
                    it.copy(confidence = null, submitting = false, toast = "提交失败，请重试")
                }
            }
        }
    }

    /// 错因: 写本地并补交一次, 失败忽略.
    fun pickErrorReason(r: QbankErrorReason) {
        val s = _ui.value
        val q = s.current ?: return
        val choice = s.chosen ?: return
        // Needs both a choice and a confidence, so it only works after pickConfidence.
        val conf = s.confidence ?: return
        _ui.update {
            // Without a cached answer, an entry with just the choice is created to carry the
            // reason.
            val prev = it.answers[q.id] ?: LocalAnswer(choice)
            it.copy(
                errorReason = r,
                answers = it.answers + (q.id to prev.copy(errorReason = r)),
            )
        }
        viewModelScope.launch {
            runCatching {
                // Re-sends the same answer with the reason and a duration of 0. runCatching
                // swallows any failure, but the local cache keeps the reason.
                source.answer(s.sessionId, q.id, choice, conf, r, 0, false)
            }
        }
    }

    /// 模拟卷: 只记选择并后台提交, 不回显对错; 没确认落库的留到交卷前补传.
    private fun submitMock(optionIndex: Int) {
        val s = _ui.value
        val q = s.current ?: return
        val durMs = questionDurationMs()
        val pending = PendingMockAnswer(optionIndex, durMs, s.sessionId)
        // 后答覆盖前答(可改答案).
        pendingMockAnswers[q.id] = pending
        // The cached mock answer holds only the choice; finish counts every cached mock answer as
        // confirmed.
        _ui.update { it.copy(answers = it.answers + (q.id to LocalAnswer(optionIndex))) }
        val previous = mockUploads[q.id]
        // The new job is stored before it runs, so a later answer to this question will join it.
        mockUploads[q.id] = viewModelScope.launch {
            previous?.join()
            try {
                source.answer(s.sessionId, q.id, optionIndex, QbankConfidence.UNSURE, null, durMs, true)
                // Cleared only if no newer answer replaced this one while the upload ran.
                if (pendingMockAnswers[q.id] == pending) pendingMockAnswers.remove(q.id)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled job ends as cancelled rather than
                // leaving its answer looking failed.
                throw e
            } catch (_: Exception) {
                // 留在 pendingMockAnswers, 交卷时补传
            }
        }
    }

    /// 交卷: 先等模拟卷上传并补传剩余作答, 再 finish.
    fun finish() {
        // Blocks a double submit and any finish after a result exists.
        if (_ui.value.submitting || _ui.value.finishResult != null) return
        stopTimer()
        // Only the first call sets completedAt, so a retry after a failed finish keeps the
        // original end time.
        if (completedAt == null) completedAt = now()
        val durationSec = activityClock.activeSeconds(startedAt, completedAt!!)
        // The final flush must come before clockStopped, because flushStudyTime returns early once
        // the clock is stopped.
        flushStudyTime()
        clockStopped = true
        val s = _ui.value
        // 没有会话 id 就不上报 finish, 本地给出结果.
        if (s.sessionId <= 0) {
            // Without a session the result is built locally: the whole set counts as answered and
            // correct is 0.
            _ui.update { it.copy(submitting = true) }
            viewModelScope.launch {
                _ui.update {
                    it.copy(
                        submitting = false,
                        finishResult = QbankFinishResult(
                            answered = s.total, correct = 0,
                            durationSec = durationSec,
                        ),
                    )
                }
            }
            return
        }
        _ui.update { it.copy(submitting = true) }
        viewModelScope.launch {
            try {
                // Waits for in-flight uploads so their successes clear pending entries before the
                // re-send pass.
                mockUploads.values.toList().joinAll()
                // Re-sends in question-id order, one at a time. The first failure skips the rest
                // and the finish call, leaving the unsent answers pending for the next try.
                pendingMockAnswers.toMap().toSortedMap().forEach { (questionId, pending) ->
                    source.answer(
                        pending.sessionId,
                        questionId,
                        pending.chosen,
                        QbankConfidence.UNSURE,
                        null,
                        pending.durationMs,
                        true,
                    )
                    // Cleared only if the entry is still the instance that was just sent.
                    if (pendingMockAnswers[questionId] == pending) pendingMockAnswers.remove(questionId)
                }
                // Runs only after every pending answer has gone through.
                val r = source.finish(s.sessionId, durationSec)
                // 模拟卷的作答都算确认; 其余只算有结果的题.
                val confirmed = _ui.value.answers.values.count { entry.isMock || it.result != null }
                if (confirmed > 0) {
                    // NonCancellable lets the completion callback run to the end even if
                    // viewModelScope is cancelled meanwhile.
                    withContext(NonCancellable) { onCompleted(confirmed) }
                }
                _ui.update { it.copy(finishResult = r) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The toast depends on whether unsynced answers remain.
                _ui.update {
                    it.copy(
                        toast = if (pendingMockAnswers.isEmpty()) {
                            "交卷失败，请重试"
                        } else {
                            "答案尚未同步，已保留在本页，请联网后重试交卷"
                        },
                    )
                }
            } finally {
                // Runs on success and failure alike, so finish can be retried after an error.
                _ui.update { it.copy(submitting = false) }
            }
        }
    }

    // —— 折叠 / 注意卡片 / 草稿 ——

    fun setPassageOpen(v: Boolean) = _ui.update { it.copy(passageOpen = v) }
    fun setPassageCnOpen(v: Boolean) = _ui.update { it.copy(passageCnOpen = v) }
    fun setExplainDetailOpen(v: Boolean) = _ui.update { it.copy(explainDetailOpen = v) }
    // Drafts are cut to 2000 characters.
    fun setScratch(v: String) = _ui.update { it.copy(scratch = v.take(2000)) } // 纯前端草稿

    /// 答完这题才能切精读(防剧透).
    fun toggleIntensive() {
        // result is only set through pickConfidence, which mock papers never reach, so intensive
        // mode stays closed in mock runs.
        if (_ui.value.result == null) {
            _ui.update { it.copy(toast = "答完这题才能看原文") }
            return
        }
        _ui.update { it.copy(intensive = !it.intensive) }
    }

    // —— 收藏 / 笔记 / 举报 ——

    private suspend fun loadMeta(questionId: Int) {
        val writeGeneration = metaWrites
        // A failed or empty meta request leaves the cleared defaults from applyIndex in place.
        val m = runCatching { source.meta(questionId) }.getOrNull() ?: return
        // 请求期间已换题或有过收藏/笔记/举报写操作, 丢弃这次 meta。
        if (_ui.value.current?.id != questionId || writeGeneration != metaWrites) return
        _ui.update {
            it.copy(
                favorited = m.favorited ?: false,
                note = m.note ?: "",
                reported = m.reported ?: false,
                reportStatus = m.reportStatus ?: "",
                reportReply = m.reportReply ?: "",
            )
        }
    }

    fun toggleFavorite() {
        val q = _ui.value.current ?: return
        metaWrites++
        _ui.update { it.copy(favorited = !it.favorited) } // 乐观
        viewModelScope.launch {
            try {
                val on = source.toggleFavorite(q.id)
                _ui.update { it.copy(favorited = if (it.current?.id == q.id) on else it.favorited, toast = if (on) "已收藏" else "已取消收藏") }
            } catch (_: Exception) {
                // The rollback flips the value back while the same question is shown, undoing the
                // optimistic change.
                _ui.update { it.copy(favorited = if (it.current?.id == q.id) !it.favorited else it.favorited, toast = "操作失败") } // 回滚
            }
        }
    }

    fun saveNote(body: String) {
        val q = _ui.value.current ?: return
        metaWrites++
        val text = body.trim()
        viewModelScope.launch {
            try {
                source.saveNote(q.id, text)
                // The note is updated only after the save succeeds; an empty text counts as
                // clearing it.
                _ui.update { it.copy(note = text, toast = if (text.isEmpty()) "已清空" else "已保存") }
            } catch (_: Exception) {
                _ui.update { it.copy(toast = "保存失败") }
            }
        }
    }

    /// 提交前校验，返回 null=过关 / String=提示语.
    fun validateReport(kind: QbankReportKind, claimed: Int?, body: String): String? {
        val t = body.trim()
        // ANSWER reports need a claimed option or a reason.
        if (kind == QbankReportKind.ANSWER) {
            if (claimed == null && t.isEmpty()) return "说一下你认为正确答案是哪个，或者写一句为什么"
            // 选了跟当前正答一样的又不写原因 = 没意义(仅判答完可见的作答态)
            val cur = _ui.value.result
            // The check uses the current result, so it only applies once the question has been
            // graded.
            if (claimed != null && cur != null && claimed == cur.correctIdx && t.isEmpty())
                return "你选的就是当前的正确答案，是不是看错了？"
        } else if (kind == QbankReportKind.OTHER && t.isEmpty()) {
            // OTHER reports need text; other kinds with an empty body pass.
            return "写一句吧，不然我们不知道该看哪儿"
        }
        return null
    }

    /// 返回是否成功.
    suspend fun report(kind: QbankReportKind, claimed: Int?, body: String): Boolean {
        val q = _ui.value.current ?: return false
        metaWrites++
        return try {
                val body1 = body.trim()
                // The body is trimmed before sending; claimed is passed as given.
                val r = source.report(q.id, kind, claimed, body1)
                _ui.update {
                    it.copy(
                        reported = r.reported ?: true,
                        reportStatus = r.status ?: "",
                        toast = "收到，我们会核",
                    )
                }
                true
            } catch (e: Exception) {
                // The server's error message is shown when there is one.
                _ui.update { it.copy(toast = e.message ?: "提交失败") }
                false
            }
    }

    // —— 计时 ——

    private fun startTimer() {
        // Both the deadline and tick read System.currentTimeMillis directly, so the injected now
        // does not affect the countdown.
        deadlineMs = System.currentTimeMillis() + _ui.value.budgetSec * 1000L
        // One tick runs at once so the text appears before the first delay. With the ticker
        // disabled, that single tick is all there is.
        tick()
        // Cancels any earlier ticker so two loops never run.
        timerJob?.cancel()
        if (!tickerEnabled) return
        timerJob = viewModelScope.launch {
            while (isActive) {
                delay(1000)
                tick()
            }
        }
    }

    fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
    }

    fun tick() {
        val dl = deadlineMs ?: return
        // Seconds are rounded: 1.4s left gives 1, and -0.6s gives -1, shown as overtime 00:01.
        val left = ((dl - System.currentTimeMillis()) / 1000.0).roundToInt()
        val over = left < 0
        val abs = kotlin.math.abs(left)
        // Example: 125 seconds left gives "02:05".
        val text = (if (over) "超时 " else "") + "%02d:%02d".format(abs / 60, abs % 60)
        val budget = _ui.value.budgetSec
        _ui.update {
            it.copy(
                timeText = text,
                timeWarn = !over && budget > 0 && left <= budget / 5,
                timeUp = over,
            )
        }
    }

    // The UI calls this after showing a toast so the same message is not shown again.
    fun consumeToast() = _ui.update { it.copy(toast = null) }

    override fun onCleared() {
        // The ticker loop is cancelled explicitly before the ViewModel is cleared.
        stopTimer()
        super.onCleared()
    }
}
