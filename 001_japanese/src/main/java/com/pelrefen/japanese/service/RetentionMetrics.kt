/*
 * Sorts each word's progress record into retention tiers using FSRS retrievability (R) and
 * stability, and turns the totals into user-facing counts and Chinese display strings. compute
 * walks the whole list once and fills per-tier id lists for a RetentionSnapshot. mastery applies
 * the same ordered checks to one record, so card badges agree with the totals, and badge adds a
 * label to that tier. Both depend on retrievability, which needs an FSRS card and a parseable
 * last-review timestamp. Nothing is cached, and today is always a parameter, so results can be
 * reproduced. Fading counts become minutes at 20 seconds a word, rounded up with a one-minute
 * floor: 4 words → 80 s → 2 minutes.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.domain.algorithm.FSRSScheduler
import com.pelrefen.japanese.domain.model.MasteryStatus
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale
import kotlin.math.ceil

/**
 * "语言要像肌肉一样被使用" 的可操作指标。
 *
 * 把 FSRS（[FSRSScheduler]）算出的记忆可提取率（R）翻译成
 * 用户懂的语言 —— 不谈算法和遗忘曲线，只谈「在不在手、保不保得住、需不需要多拉两下」。
 *
 * 口径：
 *  - 已学习总数  = status 不属于 new / suspected_known 的词数
 *  - 本月新学    = 调用方提供
 *  - 预计牢固掌握 = 仍稳、未自评且稳定度达 [MATURE_STABILITY_DAYS] 天的词数
 *  - 有 N 个词快忘了 = 当前可提取率落在变淡带（[0.7,0.9)）
 *  - 一起拉两下 N 分钟 = 按每词约 [SECONDS_PER_WORD] 秒粗估（非精确承诺时间）
 */
object RetentionMetrics {

    /**
     * 牢固带下界（记忆可提取率 R）。
     *  - R ≥ 0.9          → 记得牢（稳住）
     *  - 变淡带 [0.7, 0.9) → 快忘了（该拉一把）
     *  - R < 0.7          → 视为学习中
     */
    const val SOLID_R = 0.9
    /** 变淡带下界。 */
    const val FADING_R = 0.7

    /** 「已学习 / 落地」门槛：稳定度至少 3 天，过滤一蹭而过的短记忆。 */
    const val MIN_STABILITY_DAYS = 3.0
    /** 「牢固掌握」门槛：稳定度至少 21 天。 */
    const val MATURE_STABILITY_DAYS = 21.0

    /** 单词化抢救卡按「每词约 20 秒」粗估强化时长。 */
    const val SECONDS_PER_WORD = 20

    /** status 为合成态、不计入落地词的口径。 */
    private val EXCLUDED_STATUSES =
        setOf("new", "suspected_known")

    /**
     * 词的「记忆可提取率」R = FSRS retrievability(elapsed, stability)。
     * 取不到 FSRS 卡片（含由旧参数换算）、或缺少/无法解析上次复习时间时返回 null。
     */
    fun retrievability(p: GuestWordProgress, today: LocalDate): Double? {
        // Uses the stored FSRS card if there is one, otherwise converts the legacy ease factor,
        // interval and repetition count; if neither gives a card, there is no R to report.
        val card = p.fsrsCard ?: FSRSScheduler.cardFromLegacy(p.easeFactor, p.intervalDays, p.repetitions) ?: return null
        val last = p.lastReviewedAt?.let {
            // The timestamp is parsed as a local date-time and cut down to its date, so elapsed
            // time counts whole calendar days; a malformed string gives null instead of throwing.
            runCatching { LocalDateTime.parse(it).toLocalDate() }.getOrNull()
        } ?: return null
        val elapsed = FSRSScheduler.elapsedDays(last, today)
        return FSRSScheduler.retrievability(elapsed.toDouble(), card.stability)
    }

    /**
     * 聚合一份全量进度得到「记得牢」快照。
     *
     * @param progress     全量单词进度
     * @param newThisMonth 本月新学词数（调用方统计后传入）
     * @param lastWrongIds 最近一次测验答错的词 id
     * @param today        「今天」的本地日期（默认系统时区；测试可注入）
     */
    fun compute(
        progress: List<GuestWordProgress>,
        newThisMonth: Int,
        lastWrongIds: Set<Long> = emptySet(),
        today: LocalDate = LocalDate.now(),
    ): RetentionSnapshot {
        val learnedIds = ArrayList<Long>()
        val solidIds = ArrayList<Long>()
        val fading = ArrayList<Pair<Long, Double>>() // wordId to R
        val newlyLearned = ArrayList<Long>()
        val selfAssessed = ArrayList<Long>()
        for (p in progress) {
            // 刚开始学(new)与疑似掌握(suspected_known)不计入「学习过」 —— 避免总量虚高
            if (p.status in EXCLUDED_STATUSES) continue
            // The word is counted as learned before the wrong-answer check, so a word missed in
            // the last quiz still adds to learnedTotal but lands in no tier list.
            learnedIds.add(p.wordId)
            // 抗抖动：若该词在最近一次测验中做错，视同「未落地」，不参与后续分档
            if (p.wordId in lastWrongIds) continue
            val card = p.fsrsCard ?: FSRSScheduler.cardFromLegacy(p.easeFactor, p.intervalDays, p.repetitions)
            // 无卡片或稳定度不足门槛的短记忆不参与分档
            if (card == null || card.stability < MIN_STABILITY_DAYS) continue
            // A word only gets this far with stability of at least 3 days; a missing or unreadable
            // last review date also skips the word silently.
            val r = retrievability(p, today) ?: continue
            when {
                // Branch order matters: only words with R ≥ 0.9 reach the self-assessed and
                // maturity checks. A word with R 0.6 is below both bands and goes into no list, so
                // the tier lists can add up to less than learnedTotal.
                r < SOLID_R -> if (r >= FADING_R) fading.add(p.wordId to r)
                p.selfAssessed -> selfAssessed.add(p.wordId)   // 仍稳 + 主动确认
                card.stability >= MATURE_STABILITY_DAYS -> solidIds.add(p.wordId)  // FSRS 已自然拉到很长间隔
                else -> newlyLearned.add(p.wordId)   // 仍在记得牢但未确认、间隔尚短
            }
        }
        // Sorted by ascending R: if word 1 has R 0.85 and word 2 has R 0.72, the result is [2, 1].
        val fadingIds = fading.sortedBy { it.second }.map { it.first } // 最脆弱（R 最低）的在前
        return RetentionSnapshot(
            learnedTotal = learnedIds.size,
            newThisMonth = newThisMonth,
            predictedSolid = solidIds.size,
            fadingIds = fadingIds,
            newlyLearnedIds = newlyLearned,
            selfAssessedIds = selfAssessed,
            learnedIds = learnedIds,
            solidIds = solidIds,
        )
    }

    // ────────────────────────── 单词掌握态（卡片徽章 / 详情页总评）──────────────────────────

    /**
     * 按单个 [GuestWordProgress] 计算掌握档 —— 规则与汇总指标同源（[compute]/[RetentionSnapshot.predictedSolid]），
     * 保证单词卡徽章与聚合总数一致。
     * 抗抖动：若该词在 [lastWrongIds]（最近一次测验答错）中，视为「学习中」不计入落地。
     */
    fun mastery(
        p: GuestWordProgress,
        lastWrongIds: Set<Long>,
        today: LocalDate = LocalDate.now(),
    ): MasteryTier {
        if (p.status in EXCLUDED_STATUSES) return MasteryTier.NOT_LEARNED
        // Uses the same check order as compute, so a word missed in the last quiz is LEARNING
        // here, while compute leaves it out of every tier list.
        if (p.wordId in lastWrongIds) return MasteryTier.LEARNING   // 抗抖动：刚错过，视未落地
        val card = p.fsrsCard ?: FSRSScheduler.cardFromLegacy(p.easeFactor, p.intervalDays, p.repetitions)
        if (card == null || card.stability < MIN_STABILITY_DAYS) return MasteryTier.LEARNING
        val r = retrievability(p, today) ?: return MasteryTier.LEARNING
        return when {
            // compute drops words below 0.7, but a single word always gets a tier here: R 0.65
            // with stability 10 days returns LEARNING.
            r < SOLID_R -> if (r >= FADING_R) MasteryTier.FADING else MasteryTier.LEARNING
            p.selfAssessed -> MasteryTier.SELF_ASSESSED                              // 仍稳 + 确认
            card.stability >= MATURE_STABILITY_DAYS -> MasteryTier.SOLID             // FSRS 已拉到长间隔
            else -> MasteryTier.NEWLY_LEARNED                                        // 仍在记得牢但未确认
        }
    }

    /**
     * 徽章展示：状态文案 + 掌握档。
     * 词若无进度记录，给出 NOT_LEARNED；疑似已掌握不带档位。
     */
    fun badge(
        p: GuestWordProgress?,
        lastWrongIds: Set<Long>,
        today: LocalDate = LocalDate.now(),
    ): MasteryBadge {
        // A word with no progress record is shown as not learned.
        if (p == null) return MasteryBadge(MasteryTier.NOT_LEARNED.label, MasteryTier.NOT_LEARNED)
        // 疑似已掌握是合成态，非 [mastery] 档位，错题集不影响；其余一律走档位判定
        if (p.status == "suspected_known") {
            // This is checked before mastery, so suspected_known gets its own status name and no
            // tier, even when the word is in lastWrongIds; status new still goes through mastery
            // and ends as NOT_LEARNED.
            return MasteryBadge(MasteryStatus.SUSPECTED_KNOWN.displayName, null)
        }
        val tier = mastery(p, lastWrongIds, today)
        return MasteryBadge(tier.label, tier)
    }

    /** 牢固掌握总数 —— 与 [compute] 口径一致。 */
    fun solidCount(
        progress: List<GuestWordProgress>,
        lastWrongIds: Set<Long>,
        today: LocalDate = LocalDate.now(),
    ): Int = compute(progress, 0, lastWrongIds, today).predictedSolid

    // ────────────────────────── 行动点（名单 → 抢救时长/切口） ──────────────────────────

    /** 抢救 N 词大约需要强化的分钟数（每词约 [SECONDS_PER_WORD] 秒）。0 词 → 0 分钟。 */
    fun fadingMinutes(count: Int): Int =
        if (count <= 0) 0 else maxOf(1, ceil((count * SECONDS_PER_WORD) / 60.0).toInt())

    /** 变淡行动点文案："有 N 个词正在变得模糊，今天花 M 分钟可以把它们稳住" */
    fun fadingLine(count: Int): String =
        "有 $count 个词正在变得模糊，今天花 ${fadingMinutes(count)} 分钟可以把它们稳住"

    /** 里程碑切口文案："已学习 X 词 · 本月新学 +Y"。 */
    fun milestoneLine(learnedTotal: Int, newThisMonth: Int): String =
        "已学习 ${formatCount(learnedTotal)} 词 · 本月新学 +${formatCount(newThisMonth)}"

    /** 牢固掌握文案："预计牢固掌握 X 词"。 */
    fun solidLine(predictedSolid: Int): String =
        "预计牢固掌握 ${formatCount(predictedSolid)} 词"

    /**
     * Locale.US fixes the grouping separator as a comma whatever the device locale is, so 12345
     * becomes "12,345".
     */
    private fun formatCount(n: Int): String = String.format(Locale.US, "%,d", n)
}
