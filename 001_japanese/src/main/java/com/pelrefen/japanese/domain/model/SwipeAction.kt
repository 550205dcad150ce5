/*
 * Defines what a card swipe can do: each entry carries the raw string used for storage, Chinese
 * label and subtitle text and an icon name, and the four rating entries map to the ReviewRating
 * they record while every other entry gives null.
 */
package com.pelrefen.japanese.domain.model

/** What a swipe gesture does when a card is rated. */
enum class SwipeAction(val rawValue: String, val label: String, val subtitle: String, val iconName: String) {
    NONE("none", "未使用", "无操作", "nosign"),
    RATE_AGAIN("rateAgain", "标记不认识", "标记不认识，自动进入下一词", "xmark.circle.fill"),
    RATE_VAGUE("rateVague", "标记陌生", "标记陌生，自动进入下一词", "questionmark.circle.fill"),
    RATE_FAMILIAR("rateFamiliar", "标记熟悉", "标记熟悉，自动进入下一词", "checkmark.circle.fill"),
    RATE_EASY("rateEasy", "标记掌握", "标记掌握，自动进入下一词", "checkmark.seal.fill"),
    PREVIOUS_WORD("previousWord", "上一词", "回到上一个词", "arrow.uturn.left"),
    TOGGLE_FAVORITE("toggleFavorite", "切换收藏", "切换收藏状态", "heart"),
    PLAY_AUDIO("playAudio", "播放发音", "播放单词发音", "speaker.wave.2.fill"),
    COPY_WORD("copyWord", "复制单词", "复制单词及释义到剪贴板", "doc.on.doc"),
    SHOW_DETAIL("showDetail", "查看详情", "打开完整词条：全部义项、例句、动词变形", "book.pages");

    /** The review rating this action performs, if it's a rating action. */
    val rating: ReviewRating?
        get() = when (this) {
            RATE_AGAIN -> ReviewRating.AGAIN
            RATE_VAGUE -> ReviewRating.VAGUE
            RATE_FAMILIAR -> ReviewRating.FAMILIAR
            RATE_EASY -> ReviewRating.EASY
            else -> null
        }

    companion object {
        /**
         * Null or unrecognised raw strings resolve to NONE instead of failing, so an unknown
         * stored value means the swipe does nothing.
         */
        fun fromRawValue(raw: String?) = entries.firstOrNull { it.rawValue == raw } ?: NONE
    }
}
