/*
 * Picks one word a day from the words whose Chinese-trap note is real, and builds a three-choice
 * meaning question for it. makePuzzle filters and sorts the pool, then turns the day's index since
 * a fixed start date into a round and an offset. shuffledOrder gives a permutation for each round,
 * so every word is used once per round. A second generator, seeded from the day index, picks two
 * distractor meanings and shuffles the three options. Everything depends only on the pool and the
 * date.
 */
package com.pelrefen.japanese.domain.model

import com.pelrefen.japanese.data.db.entity.Word
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.max

/**
 * 每日陷阱词选题器（纯函数）。
 *
 * 设计原则：
 * - **只由日期和池子决定**：同一天的选题仅由日序号和池子共同决定，
 *   同一个池子在任意设备上都会得到相同的题。
 * - **池子按级别累积**：[poolLevels] 给出从 N5 到当前级别的全部级别。
 * - **一轮内不重复**：池子按 id 排序后每一轮做一次确定性 shuffle，每天按日序号取一个，
 *   一轮用完后换下一轮的 shuffle。
 * - **三选一按天固定**：干扰项和选项顺序按日序号派生 PRNG，同一天结果稳定。
 */
object DailyTrapPicker {
    /** 选题起点，所有日子的下标都从这天开始数。 */
    private val epoch: LocalDate = LocalDate.of(2026, 1, 1)

    /** 表示"没有陷阱"的标记；陷阱说明里含有其中之一的词不算真陷阱词。 */
    private val noTrapMarkers = listOf(
        "无陷阱", "含义一致", "意思一致", "用法一致", "完全一致", "没有陷阱",
    )

    /**
     * Null or blank notes count as no trap; a note that contains any marker as a substring is also
     * rejected.
     */
    fun hasRealTrap(word: Word): Boolean {
        val trap = word.chineseTrap?.trim().orEmpty()
        return trap.isNotEmpty() && noTrapMarkers.none { trap.contains(it) }
    }

    /** 与哪一天关联——用于按天持久化结果。 */
    fun dateKey(date: LocalDate): String = date.toString()

    /** 这一天相对起点的序号，round 和 offset 都由它推出。 */
    fun dayIndex(date: LocalDate): Int = ChronoUnit.DAYS.between(epoch, date).toInt()

    /** 展示用的序号（从 1 开始） */
    fun puzzleNumber(date: LocalDate): Int = dayIndex(date) + 1

    /**
     * 当前要从哪些关卡级别抽词——"到现在为止累积学到的内容"。
     * [target] 是用户当前学习的级别（如 N4），返回从 N5 到 [target] 的全部级别；
     * 不认识的 [target] 返回全部级别。
     */
    fun poolLevels(target: String): List<String> {
        // The order runs from easiest to hardest, so for example "N3" has index 2 and yields N5,
        // N4, N3.
        val ordered = listOf("N5", "N4", "N3", "N2", "N1")
        val index = ordered.indexOf(target)
        return if (index < 0) ordered else ordered.subList(0, index + 1)
    }

    /**
     * 确定性洗牌：按 [round] 派生 PRNG，用 Fisher-Yates。
     * 同一 round 下任意设备算出的 order 完全一致。
     */
    fun shuffledOrder(count: Int, round: ULong): IntArray {
        // Starts as the identity order; with count 0 or 1 the loop never runs and that order is
        // returned as is.
        val order = IntArray(count) { it }
        val rng = SplitMix64(round + 0x9E3779B9uL)
        // Fisher-Yates: each position i, going down, is swapped with a random j in 0..i.
        for (i in count - 1 downTo 1) {
            val j = (rng.next() % (i + 1).toULong()).toInt()
            val tmp = order[i]; order[i] = order[j]; order[j] = tmp
        }
        return order
    }

    /**
     * 给定池子 + 日期，返回当天选定的「词 + 三选一」。
     *
     * 池子不足 3 个有效陷阱词，或去重后干扰项不足 2 个时返回 null。
     */
    fun makePuzzle(pool: List<Word>, date: LocalDate): DailyTrapPuzzle? {
        // Sorting by id makes the result independent of the order the caller passes the pool in.
        val sorted = pool.filter(::hasRealTrap).sortedBy { it.id }
        if (sorted.size < 3) return null

        // Dates before the start date are clamped to index 0, so they all share day 0's puzzle.
        val idx = max(0, dayIndex(date))
        // Example: 10 valid words and index 23 give round 2 and offset 3, which is entry 3 of
        // round 2's shuffle.
        val round = idx / sorted.size
        val offset = idx % sorted.size
        val order = shuffledOrder(sorted.size, round.toULong())
        val word = sorted[order[offset]]

        // 干扰项和选项顺序按日派生 PRNG，同一天结果固定
        val rng = SplitMix64(idx.toULong() + 0x9E3779B9uL)
        val correct = word.primaryMeaning

        // 候选干扰项：其他词的中文释义去重 + 不等于正确答案
        val seen = HashSet<String>()
        // Meanings are kept in id order, keeping only the first copy of each and leaving out the
        // correct meaning, so the options are always distinct.
        val candidates = sorted.asSequence()
            .filter { it.id != word.id }
            .map { it.primaryMeaning }
            .filter { it != correct && seen.add(it) }
            .toMutableList()
        if (candidates.size < 2) return null

        val distractors = ArrayList<String>(2)
        // removeAt stops the same candidate being drawn twice; the check above guarantees the loop
        // ends.
        while (distractors.size < 2) {
            val k = (rng.next() % candidates.size.toULong()).toInt()
            distractors += candidates.removeAt(k)
        }

        val options = (listOf(correct) + distractors).toMutableList()
        // 三选一洗一次
        for (i in options.size - 1 downTo 1) {
            val j = (rng.next() % (i + 1).toULong()).toInt()
            val tmp = options[i]; options[i] = options[j]; options[j] = tmp
        }
        return DailyTrapPuzzle(
            dateKey = dateKey(date),
            word = word,
            options = options,
            correctIndex = options.indexOf(correct).coerceAtLeast(0),
        )
    }
}
