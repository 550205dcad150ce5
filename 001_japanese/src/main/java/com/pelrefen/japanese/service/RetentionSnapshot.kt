/*
 * Holds the immutable result of RetentionMetrics.compute: totals plus per-tier word id lists. The
 * fading count and the rescue minutes are worked out from fadingIds each time they are read, not
 * stored.
 */
package com.pelrefen.japanese.service

/**
 * 聚合出的「记得牢」快照（纯数据，便于单测与 UI 复用）。
 */
data class RetentionSnapshot(
    val learnedTotal: Int,
    val newThisMonth: Int,
    /** 预计牢固掌握的词数 = [solidIds] 的数量。 */
    val predictedSolid: Int,
    /** 当前快忘了的词（可提取率 0.7–0.9，被拉回的候选）。排序：最脆弱（可提取率最低）的在前。 */
    val fadingIds: List<Long>,
    /** 仍稳、未自评且稳定度不足 21 天的词（「刚学会」）。 */
    val newlyLearnedIds: List<Long> = emptyList(),
    /** 仍稳且已做过自评确认的词。 */
    val selfAssessedIds: List<Long> = emptyList(),
    /** 全部已学习词 id。 */
    val learnedIds: List<Long> = emptyList(),
    /** 仍稳、未自评且稳定度达 21 天的牢固掌握词 id。 */
    val solidIds: List<Long> = emptyList(),
) {
    /**
     * Always equal to fadingIds.size, so it cannot drift away from the list.
     */
    val fadingCount: Int get() = fadingIds.size

    /** 「快忘了」词数 → 抢救时长（分钟）。 */
    val fadingMinutes: Int get() = RetentionMetrics.fadingMinutes(fadingIds.size)
}
