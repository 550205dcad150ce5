package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

/** 複数問が共有する指示文・本文。QbankQuestion の passageId で紐付く。 */
data class QbankPassage(
    val id: Int = 0,
    val instruction: String? = null,
    val body: String? = null,
    @SerializedName("body_cn") val bodyCn: String? = null,
    val images: List<String>? = null,
)
