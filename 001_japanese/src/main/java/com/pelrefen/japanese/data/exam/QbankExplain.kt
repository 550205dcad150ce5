package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

/** 单题解析。 */
data class QbankExplain(
    @SerializedName("stem_cn") val stemCn: String? = null,
    @SerializedName("key_point") val keyPoint: QbankKeyPoint? = null,
    @SerializedName("why_right") val whyRight: String? = null,
    val options: List<QbankExplainOption>? = null,
    val usage: QbankExplainUsage? = null,
    val confusions: List<QbankExplainConfusion>? = null,
    val evidence: String? = null,
    @SerializedName("full_sentence") val fullSentence: String? = null,
    @SerializedName("star_pos") val starPos: Int? = null,
    @SerializedName("key_line") val keyLine: String? = null,
    @SerializedName("choices_ja") val choicesJa: List<String>? = null,
    val takeaway: String? = null,
) {
    /** 是否含用法或混淆辨析。 */
    val hasDetail: Boolean get() = usage != null || !confusions.isNullOrEmpty()
}
