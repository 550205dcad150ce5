/*
 * One page of a content-site list as Gson parses it: {items: [...], total: N}, either possibly null.
 */
package com.pelrefen.japanese.data.listen

import com.google.gson.annotations.SerializedName

data class ShadowPage<T>(
    @SerializedName("items") val items: List<T>? = null,
    @SerializedName("total") val total: Int? = null,
)
