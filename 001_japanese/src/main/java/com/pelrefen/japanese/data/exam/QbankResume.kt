/*
 * Summarises the last practice session and derives the resume card's title and subtitle from
 * nullable fields, with missing values falling back to empty text or zero.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

/**
 * "继续你上次的练习"卡片所需的会话摘要。
 */
data class QbankResume(
    @SerializedName("session_id")
    val sessionId: Int? = null,
    val bank: String? = null,
    @SerializedName("bank_name")
    val bankName: String? = null,
    val mode: String? = null,
    @SerializedName("paper_id")
    val paperId: Int? = null,
    @SerializedName("paper_title")
    val paperTitle: String? = null,
    val answered: Int? = null,
    val total: Int? = null,
    val finished: Boolean? = null
) {
    val isMock: Boolean
        get() = mode == "mock"

    val title: String
        get() {
            val name = bankName.orEmpty()
            // A null finished counts as unfinished, so the card offers to continue rather than
            // redo.
            return if (finished == true) {
                "重做 · $name${if (isMock) " 模拟考" else ""}"
            } else {
                "${if (isMock) "继续模拟考" else "继续上次"} · $name"
            }
        }

    val subtitle: String
        get() {
            // An empty or null paper title becomes 随机练习; with answered 3 and total null the
            // subtitle ends 第 3 / 0 题.
            val paper = paperTitle?.takeIf { it.isNotEmpty() } ?: "随机练习"
            return if (finished == true) {
                "$paper · 上次做完了 ${answered ?: 0} 题"
            } else {
                "$paper · 第 ${answered ?: 0} / ${total ?: 0} 题"
            }
        }
}
