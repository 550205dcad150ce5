/*
 * Holds per-level spaced-repetition counts as deserialized by Gson, with level_num mapped to
 * levelNum; all fields are nullable and default to null.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

data class GrammarSrsLevel(
    val level: String? = null,
    @SerializedName("level_num") val levelNum: Int? = null,
    val total: Int? = null,
    val practiced: Int? = null,
    val due: Int? = null
)
