/*
 * Lists the listening stages, each carrying the Chinese label shown for it.
 */
package com.pelrefen.japanese.ui.study

enum class ListenPhase(val displayText: String) {
    PREPARING("准备中"),
    PLAYING_WORD("播放单词"),
    KANA("假名"),
    MEANING("中文含义"),
    COMPLETE("完成")
}
