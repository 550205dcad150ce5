/*
 * Lists the word sort orders with their stored raw strings, display labels and icon names, and
 * parses a stored string back to an order.
 */
package com.pelrefen.japanese.domain.model

enum class WordSortOrder(
    val rawValue: String,
    val displayName: String,
    val iconName: String,
    val subtitle: String? = null,
) {
    DEFAULT("default", "默认顺序", "list.number"),
    GOJUON("gojuon", "五十音图", "character.hiragana"),
    /**
     * Only this entry passes a subtitle; the others leave it null.
     */
    FREQUENCY(
        "frequency",
        "常用词优先",
        "chart.bar.fill",
        "每类词都先学最常用的，动词 / 形容词 / 副词不会排到最后",
    ),
    RANDOM("random", "随机顺序", "shuffle");

    companion object {
        /**
         * A null or unknown raw string falls back to DEFAULT instead of failing.
         */
        fun fromRawValue(raw: String?): WordSortOrder =
            entries.firstOrNull { it.rawValue == raw } ?: DEFAULT
    }
}
