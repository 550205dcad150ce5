/*
 * Runs the once-a-day puzzle: it builds today's puzzle from a word pool, keeps the answer and
 * streak in the "settings" key-value store, and publishes everything through one StateFlow that
 * the screen observes. loadToday must run first, because submit, syncWidget and scheduleTeasers
 * all read the puzzle from the current state, and submit returns false until a puzzle is there.
 * Answers that arrive from the widget go through drainPendingWidgetAnswer, which reloads the
 * puzzle if needed and then calls the same submit path. The answer and the streak are stored as
 * JSON strings under KEY_ANSWER and KEY_STREAK.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.domain.model.DailyTrapAnswer
import com.pelrefen.japanese.domain.model.DailyTrapPicker
import com.pelrefen.japanese.domain.model.DailyTrapPuzzle
import com.pelrefen.japanese.domain.model.DailyTrapStreak
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.platform.PlatformContext
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Daily Trap 每日谜题服务。作答与 streak 持久化在 settings 键值存储；
 * 内存 StateFlow 供界面观察。
 *
 * 幂等性：submit 对同日二次作答是 no-op（一天一答），避免重复计数。
 */
class DailyTrapService(private val context: PlatformContext) {

    data class State(
        val puzzle: DailyTrapPuzzle? = null,
        val answer: DailyTrapAnswer? = null,
        val streak: DailyTrapStreak = DailyTrapStreak.EMPTY,
        /** requestOpen 置 true，consumeOpen 清零。 */
        val pendingOpen: Boolean = false,
    ) {
        /**
         * An answer counts only if answer.matches(puzzle) passes, so a stored answer that belongs
         * to another puzzle leaves this false.
         */
        val isAnswered: Boolean get() = puzzle != null && answer != null && answer.matches(puzzle)
    }

    /**
     * Looked up again on every access rather than held in a field.
     */
    private val prefs: KeyValueStore get() = context.prefs("settings")

    private val app: AppContainer get() = AppContainer.instance

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /** 今日谜题编号，纯计算无 IO。 */
    fun getPuzzleNumber(): Int = DailyTrapPicker.puzzleNumber(LocalDate.now())

    /** 请求打开 Daily Trap 页。 */
    fun requestOpen() {
        _state.update { it.copy(pendingOpen = true) }
    }

    /** 清零打开请求。 */
    fun consumeOpen() {
        _state.update { it.copy(pendingOpen = false) }
    }

    /** 载入今日谜题 + 已持久化的作答/streak，并刷新 widget 与答题提醒。 */
    suspend fun loadToday(today: LocalDate = LocalDate.now()) {
        val key = DailyTrapPicker.dateKey(today)
        // 内存里已是当天谜题 → 复用，省去重新载入词池；日期变了才重新生成。
        val puzzle = if (_state.value.puzzle?.dateKey == key) {
            _state.value.puzzle
        } else {
            DailyTrapPicker.makePuzzle(loadPool(), today)
        }
        val yesterdayKey = DailyTrapPicker.dateKey(today.minusDays(1))
        // The streak is read as stored and then passed through expiring with today's and
        // yesterday's keys before it reaches state.
        val streak = readStreak().expiring(key, yesterdayKey)
        // Only one answer is stored. If its date key is not today's key, it is dropped here, so a
        // new day starts unanswered.
        val answer = readAnswer()?.takeIf { it.dateKey == key }
        // State is set before the two calls below, because syncWidget and scheduleTeasers both
        // read _state.value.
        _state.update { it.copy(puzzle = puzzle, answer = answer, streak = streak) }
        syncWidget()
        scheduleTeasers(today)
    }

    private suspend fun loadPool(): List<Word> {
        val target = prefs.getString("jlpt_target", "N5") ?: "N5"
        // 优先目标 JLPT 段；池子不足 3 个再放宽到全段。
        val repo = app.wordRepository
        // Each level is fetched on its own, up to 1000 words. A failed fetch counts as an empty
        // list, so one bad level does not lose the others.
        val pool = DailyTrapPicker.poolLevels(target)
            .flatMap { runCatching { repo.getChineseTrapWords(it, 1000) }.getOrElse { emptyList() } }
        // Example: if the target levels give 1 word and 1 word, the total is 2, which is below 3,
        // so the pool falls back to up to 2000 words from all levels.
        if (pool.size >= 3) return pool
        return runCatching { repo.getChineseTrapWords(null, 2000) }.getOrElse { emptyList() }
    }

    /**
     * 提交一次作答。返回是否答对。
     * 同日已答 → 返回已存结果且不改 state（一天一答）。
     */
    suspend fun submit(index: Int, today: LocalDate = LocalDate.now()): Boolean {
        val current = _state.value
        val puzzle = current.puzzle ?: return false
        // An answer already matched to this puzzle ends the call with its stored result. State,
        // storage and streak stay as they are.
        current.answer?.takeIf { it.matches(puzzle) }?.let { return it.correct }

        val correct = puzzle.isCorrect(index)
        val yesterdayKey = DailyTrapPicker.dateKey(today.minusDays(1))
        val ans = DailyTrapAnswer(puzzle.dateKey, index, correct, puzzle.word.id)
        // The streak is recorded against the puzzle's own date key, but yesterday's key comes from
        // the today argument.
        val newStreak = current.streak.recording(correct, puzzle.dateKey, yesterdayKey)

        _state.update { it.copy(answer = ans, streak = newStreak) }
        // State is updated before it is saved, so observers see the answer even if the write is
        // slow. apply() writes both keys in one edit.
        persist(ans, newStreak)
        syncWidget()
        // 已答，取消今日答题提醒（明天的提醒会由 loadToday 重新排）。
        runCatching { app.notificationService.cancelDailyTrapTeaser(puzzle.dateKey) }
        return correct
    }

    private fun persist(answer: DailyTrapAnswer, streak: DailyTrapStreak) {
        val answerJson = JSONObject()
            .put("dateKey", answer.dateKey)
            .put("chosenIndex", answer.chosenIndex)
            .put("correct", answer.correct)
            .put("wordId", answer.wordId ?: JSONObject.NULL)
        val streakJson = encodeStreak(streak)
        prefs.edit()
            .putString(KEY_ANSWER, answerJson.toString())
            .putString(KEY_STREAK, streakJson)
            .apply()
    }

    private fun readAnswer(): DailyTrapAnswer? = runCatching {
        // This return leaves readAnswer itself with null when nothing is stored. Any parse error
        // inside the runCatching also gives null.
        val raw = prefs.getString(KEY_ANSWER, null) ?: return null
        val json = JSONObject(raw)
        DailyTrapAnswer(
            dateKey = json.getString("dateKey"),
            chosenIndex = json.getInt("chosenIndex"),
            correct = json.getBoolean("correct"),
            wordId = if (json.isNull("wordId")) null else json.optLong("wordId").takeIf { it > 0 },
        )
    }.getOrNull()

    private fun readStreak(): DailyTrapStreak = decodeStreak(prefs.getString(KEY_STREAK, null))

    /** 取走小组件待处理作答并应用。 */
    suspend fun drainPendingWidgetAnswer() {
        val (dateKey, choice) = runCatching {
            AppContainer.instance.platform.widgets.takePendingTrapAnswer()
        }.getOrNull() ?: return
        // 确保内存谜题就是该日再提交
        if (_state.value.puzzle?.dateKey != dateKey) loadToday()
        val puzzle = _state.value.puzzle ?: return
        // An index outside the puzzle's options is dropped without submitting.
        if (puzzle.dateKey != dateKey || choice !in puzzle.options.indices) return
        submit(choice)
    }

    /** 向 Android 小组件推送当前谜题 + 作答 + streak。 */
    suspend fun syncWidget() {
        val s = _state.value
        // Without a loaded puzzle, the widget is not updated.
        val puzzle = s.puzzle ?: return
        AppContainer.instance.platform.widgets.updateDailyTrap(
            dateKey = puzzle.dateKey,
            word = puzzle.displayWord,
            kana = puzzle.word.kana,
            teaser = puzzle.teaser,
            answered = s.isAnswered,
            correct = if (s.isAnswered) s.answer?.correct else null,
            streak = s.streak.current,
            wordId = puzzle.word.id,
            options = puzzle.options,
            correctIndex = puzzle.correctIndex,
            meaning = puzzle.word.primaryMeaning,
            explain = puzzle.trap,
        )
    }

    /** 排今日（若未答）+ 明日两条答题提醒。 */
    private suspend fun scheduleTeasers(today: LocalDate) {
        val s = _state.value
        val teasers = mutableListOf<Pair<String, String>>()
        // Today's reminder is added only when today's puzzle is loaded and not yet answered.
        s.puzzle?.takeIf { !s.isAnswered }?.let { teasers.add(it.dateKey to it.teaser) }
        // Tomorrow's puzzle is built from a fresh pool. If makePuzzle returns null, only today's
        // entry is scheduled.
        val tomorrowPuzzle = DailyTrapPicker.makePuzzle(loadPool(), today.plusDays(1))
        tomorrowPuzzle?.let { teasers.add(it.dateKey to it.teaser) }
        // A scheduling failure is swallowed so that loadToday still finishes.
        runCatching { app.notificationService.scheduleDailyTrapTeasers(teasers) }
    }

    companion object {
        const val KEY_ANSWER = "daily_trap_answer"
        const val KEY_STREAK = "daily_trap_streak"

        /** streak 状态编码为 JSON（含 recentDays 滚动窗）。 */
        internal fun encodeStreak(streak: DailyTrapStreak): String = JSONObject()
            .put("current", streak.current)
            .put("best", streak.best)
            .put("lastDateKey", streak.lastDateKey ?: JSONObject.NULL)
            .put("totalAnswered", streak.totalAnswered)
            .put("totalCorrect", streak.totalCorrect)
            .put(
                "recentDays",
                JSONObject().also { obj -> streak.recentDays.forEach { (d, c) -> obj.put(d, c) } },
            )
            .put("historyStartDateKey", streak.historyStartDateKey ?: JSONObject.NULL)
            .toString()

        internal fun decodeStreak(json: String?): DailyTrapStreak {
            if (json == null) return DailyTrapStreak.EMPTY
            // A missing or malformed string gives EMPTY, never an exception.
            val o = runCatching { JSONObject(json) }.getOrNull() ?: return DailyTrapStreak.EMPTY
            // 滚动历史：dateKey → Boolean，非 Boolean 值跳过。
            val recent = runCatching {
                o.optJSONObject("recentDays")?.let { obj ->
                    obj.keys().asSequence()
                        .mapNotNull<String, Pair<String, Boolean>> { k ->
                            obj.opt(k).let { (it as? Boolean)?.let { b -> k to b } }
                        }
                        .toMap()
                } ?: emptyMap()
            }.getOrElse { emptyMap() }
            return DailyTrapStreak(
                current = o.optInt("current"),
                best = o.optInt("best"),
                lastDateKey = o.optString("lastDateKey").takeIf { it.isNotEmpty() && it != "null" },
                totalAnswered = o.optInt("totalAnswered"),
                totalCorrect = o.optInt("totalCorrect"),
                recentDays = DailyTrapStreak.trimHistory(recent),
                historyStartDateKey = o.optString("historyStartDateKey").takeIf { it.isNotEmpty() && it != "null" },
            )
        }

    }
}
