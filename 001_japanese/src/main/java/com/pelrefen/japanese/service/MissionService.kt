/*
 * Picks five daily missions from a fixed template pool using a shuffle seeded by the local date
 * string, so every call on the same day gets the same five. Completions are stored through the
 * mission DAO, keyed by that date string and the mission id. Each public method recomputes the
 * date and the selection on its own. checkMissions runs template checkers against a MissionContext
 * and saves newly met missions, while the other methods only read. Database errors are swallowed:
 * a failed read counts as no completions, and a failed write is dropped.
 */
package com.pelrefen.japanese.service

import androidx.compose.ui.graphics.Color
import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.db.entity.DailyMissionCompletion
import com.pelrefen.japanese.domain.model.DailyMission
import com.pelrefen.japanese.domain.model.MissionContext
import com.pelrefen.japanese.domain.model.MissionTemplate
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class MissionService(private val db: AppDatabase) {

    /**
     * This pattern's output is both the shuffle seed and the stored date key, so changing it
     * reshuffles every day and leaves earlier completion rows unmatched.
     */
    private val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    // ── Template pool ──

    private val templatePool = listOf(
        // Learning missions
        MissionTemplate("learn_10", "学习10个单词", "今日学习10个新词", "book", Color(0xFF3B82F6), 10, { it.wordsLearned >= 10 }),
        MissionTemplate("learn_20", "学习20个单词", "今日学习20个新词", "book", Color(0xFF3B82F6), 20, { it.wordsLearned >= 20 }),
        MissionTemplate("learn_30", "学习30个单词", "今日学习30个新词", "book", Color(0xFF3B82F6), 30, { it.wordsLearned >= 30 }),
        MissionTemplate("review_5", "复习5个单词", "复习5个旧词", "refresh", Color(0xFF8B5CF6), 10, { it.wordsReviewed >= 5 }),
        MissionTemplate("review_15", "复习15个单词", "复习15个旧词", "refresh", Color(0xFF8B5CF6), 15, { it.wordsReviewed >= 15 }),
        MissionTemplate("study_5min", "学习5分钟", "今日累计学习5分钟", "timer", Color(0xFFF59E0B), 10, { it.studyMinutes >= 5 }),
        MissionTemplate("study_15min", "学习15分钟", "今日累计学习15分钟", "timer", Color(0xFFF59E0B), 20, { it.studyMinutes >= 15 }),
        MissionTemplate("study_30min", "学习30分钟", "今日累计学习30分钟", "timer", Color(0xFFF59E0B), 30, { it.studyMinutes >= 30 }),
        MissionTemplate("accuracy_80", "正确率达80%", "今日答题（含自评）正确率≥80%", "target", Color(0xFF10B981), 15, { it.accuracy >= 0.8 && it.totalCount >= 5 }),
        MissionTemplate("accuracy_90", "正确率达90%", "今日答题（含自评）正确率≥90%", "target", Color(0xFF10B981), 25, { it.accuracy >= 0.9 && it.totalCount >= 10 }),
        // Mode variety missions
        MissionTemplate("use_spell", "使用拼写模式", "完成一次拼写练习", "keyboard", Color(0xFFEC4899), 10, { it.usedModes.contains("拼写练习") }),
        MissionTemplate("use_listen", "使用随身听", "完成一次随身听学习", "headphones", Color(0xFFF59E0B), 10, { it.usedModes.contains("随身听") }),
        MissionTemplate("use_test", "词汇测试", "完成一次词汇测试", "check_circle", Color(0xFF3B82F6), 10, { it.usedModes.contains("词汇测试") }),
        MissionTemplate("use_dictation", "听写挑战", "完成一次听写练习", "hearing", Color(0xFF6366F1), 15, { it.usedModes.contains("听写练习") }),
        MissionTemplate("use_browse", "快速浏览", "完成一次快速浏览", "list", Color(0xFFF97316), 10, { it.usedModes.contains("快速浏览") }),
        MissionTemplate("use_simple", "精简模式", "完成一次精简模式学习", "text_fields", Color(0xFF009688), 10, { it.usedModes.contains("精简模式") }),
        // Special missions
        MissionTemplate("fix_mistakes", "攻克错词", "复习至少3个错词", "warning", Color(0xFFEF4444), 15, { it.mistakeCount >= 3 }),
        MissionTemplate("perfect_10", "完美十连", "连续答对10题", "star", Color(0xFFFFD700), 20, { it.longestCorrectRun >= 10 }),
        MissionTemplate("use_2_modes", "模式探索", "使用2种以上学习模式", "grid_view", Color(0xFF00BCD4), 15, { it.usedModes.size >= 2 }),
        MissionTemplate("learn_50", "极速冲刺", "今日学习50个新词", "bolt", Color(0xFFEF4444), 50, { it.wordsLearned >= 50 })
    )

    // ── Public API ──

    /**
     * Generate today's missions. Selects 5 from the template pool,
     * seeded by the current date so the same date always yields the same missions.
     * Returns the missions with their completion status.
     */
    suspend fun getTodayMissions(): List<DailyMission> {
        // The date comes from the system clock and default zone, so calls before and after local
        // midnight see different selections.
        val today = LocalDate.now().format(dateFormatter)
        val templates = selectTemplates(today, 5)
        // Stored completions are read before any checker runs, so a mission marked done earlier
        // stays done for the rest of the day.
        val completedIds = getCompletedMissionIds(today)

        return templates.map { template ->
            DailyMission.from(template, completedIds.contains(template.id))
        }
    }

    /**
     * Check which missions are completed for today based on the current context,
     * persisting any newly completed missions to the database.
     * Returns the updated missions list.
     */
    suspend fun checkMissions(context: MissionContext): List<DailyMission> {
        val today = LocalDate.now().format(dateFormatter)
        val templates = selectTemplates(today, 5)
        val completedIds = getCompletedMissionIds(today).toMutableSet()

        val result = mutableListOf<DailyMission>()
        for (template in templates) {
            val alreadyCompleted = completedIds.contains(template.id)
            // The short-circuit skips the checker once a mission is stored as complete, so a later
            // context below the threshold cannot undo it.
            val nowCompleted = alreadyCompleted || template.checker(context)

            // Newly completed — persist
            if (nowCompleted && !alreadyCompleted) {
                // Write failures are swallowed, so the mission still shows as complete in this
                // result. A later call that finds no stored row runs the checker again and retries
                // the insert.
                markMissionCompleted(today, template.id)
                completedIds.add(template.id)
            }

            result.add(DailyMission.from(template, nowCompleted))
        }
        return result
    }

    /** Get today's completed-XP total */
    suspend fun getTodayXP(): Int {
        val today = LocalDate.now().format(dateFormatter)
        val templates = selectTemplates(today, 5)
        val completedIds = getCompletedMissionIds(today)
        // Only ids among today's five are counted. For example, completing learn_10 (10 XP) and
        // accuracy_80 (15 XP) gives 25, and stored ids outside today's selection add nothing.
        return templates.filter { completedIds.contains(it.id) }.sumOf { it.xpReward }
    }

    /** Get total possible XP for today */
    suspend fun getTodayTotalXP(): Int {
        val today = LocalDate.now().format(dateFormatter)
        val templates = selectTemplates(today, 5)
        // This is the sum of xpReward over today's five templates, whether or not they are
        // completed.
        return templates.sumOf { it.xpReward }
    }

    // ── Private helpers ──

    /**
     * Deterministic seeded shuffle (LCG) of the template pool, keyed by the date string.
     */
    private fun selectTemplates(dateString: String, count: Int): List<MissionTemplate> {
        // With fewer templates than requested, the whole pool is returned unshuffled, in
        // declaration order.
        if (templatePool.size < count) return templatePool

        // Polynomial hash of the date string in unsigned 64-bit arithmetic
        var seed = 0uL
        for (c in dateString) {
            // ULong arithmetic wraps modulo 2^64, so long strings overflow the same way on every
            // run and the seed stays reproducible.
            seed = seed * 31u + c.code.toULong()
        }

        // Linear congruential generator driving a Fisher-Yates shuffle
        val indices = (0 until templatePool.size).toMutableList()
        var rng = seed
        for (i in indices.size - 1 downTo 1) {
            // Each step is a 64-bit linear congruential update that also wraps modulo 2^64.
            // Because it is seeded only by the date, the sequence repeats exactly for the same
            // day.
            rng = rng * 6364136223846793005u + 1442695040888963407u
            // j is drawn from 0..i inclusive. For example, at i = 19 it is rng % 20, so index 19
            // can stay where it is or swap with any earlier one.
            val j = (rng % (i.toULong() + 1u)).toInt()
            val tmp = indices[i]; indices[i] = indices[j]; indices[j] = tmp
        }
        // Only the first count shuffled indices are kept, and they are mapped back to templates in
        // shuffled order.
        return indices.take(count).map { templatePool[it] }
    }

    private suspend fun getCompletedMissionIds(date: String): Set<String> {
        return try {
            // Converting to a set collapses duplicate rows for the same mission id.
            db.missionDao().getCompletedMissionIds(date).toSet()
        } catch (_: Exception) {
            // Any failure makes every mission look incomplete, so checkMissions may try to insert
            // those completions again.
            emptySet()
        }
    }

    private suspend fun markMissionCompleted(date: String, missionId: String) {
        try {
            // completedAt records the local wall-clock time in ISO format. It is informational
            // only, since lookups use just the date and the mission id.
            db.missionDao().insertCompletion(
                DailyMissionCompletion(
                    date = date,
                    missionId = missionId,
                    completedAt = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                )
            )
        } catch (_: Exception) {
            // Errors are ignored
        }
    }
}
