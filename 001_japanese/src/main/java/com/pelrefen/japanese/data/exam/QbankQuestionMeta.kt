/*
 * Holds a question's favorite flag, note and error-report state as read through Gson, plus a
 * helper that turns the report status into display text.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

/** QbankQuestionMeta 收藏/笔记/报错 */
data class QbankQuestionMeta(
    val favorited: Boolean? = null,
    val note: String? = null,
    val reported: Boolean? = null,
    // 报错跟进状态：accepted 已核实并更正 / rejected 核对原题如此 / 其余视为已报错待核实
    @SerializedName("report_status") val reportStatus: String? = null,
    @SerializedName("report_reply") val reportReply: String? = null,
) {
    companion object {
        /**
         * Any status other than "accepted" or "rejected", null included, gets the pending label,
         * so an unknown value such as "open" shows "已报错，我们在核".
         */
        fun statusLabel(status: String?): String = when (status) {
            "accepted" -> "已核实并更正"
            "rejected" -> "已核对，原题如此"
            else -> "已报错，我们在核"
        }
    }
}
