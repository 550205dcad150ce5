package com.pelrefen.japanese.data.listen

import com.google.gson.annotations.SerializedName

/** 分页结果：{items: [...], total: N}。 */
data class ReadingBookPage(
    @SerializedName("items") val items: List<ReadingBookDto>? = null,
    @SerializedName("total") val total: Int? = null,
)
