/*
 * Defines the verb conjugation forms, each carrying a raw label, a display label, a short meaning
 * hint and a priority group from 0 to 2. The companion derives drill subsets by filtering entries
 * in declaration order.
 */
package com.pelrefen.japanese.domain.algorithm

enum class ConjugationForm(
    val rawValue: String,
    val displayName: String,
    val meaningHint: String,
    /** Priority group: 0 (P0), 1 (P1) or 2 (P2) */
    val priority: Int
) {
    // ── P0 ──
    DICTIONARY("辞書形", "辞書形", "原形", 0),
    MASU("ます形", "ます形", "礼貌体", 0),
    NAI("ない形", "ない形", "否定", 0),
    TE("て形", "て形", "连接", 0),
    TA("た形", "た形", "过去", 0),

    // ── P1 ──
    TAI("たい形", "たい形", "想要~", 1),
    POTENTIAL("可能形", "可能形", "能~", 1),
    PASSIVE("受身形", "受身形", "被动", 1),
    CAUSATIVE("使役形", "使役形", "使役", 1),

    // ── P2 ──
    IMPERATIVE("命令形", "命令形", "命令", 2),
    VOLITIONAL("意向形", "意向形", "意志", 2),
    BA("ば形", "ば形", "条件", 2),
    TARA("たら形", "たら形", "条件(过去)", 2),
    CAUSATIVE_PASSIVE("使役受身形", "使役受身形", "使役被动", 2);

    companion object {
        /**
         * Recomputed on every access: every form except DICTIONARY, so 13 of the 14 entries.
         */
        val drillForms: List<ConjugationForm> get() = entries.filter { it != DICTIONARY }
        /**
         * DICTIONARY is also priority 0 but is excluded, leaving MASU, NAI, TE and TA.
         */
        val p0Forms: List<ConjugationForm> get() = entries.filter { it.priority == 0 && it != DICTIONARY }
    }
}
