/*
 * Nullable spaced-repetition state for a grammar point, deserialized by Gson; any field may be
 * absent from the JSON.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

data class GrammarSrsProgress(
    val status: String? = null,
    @SerializedName("is_new") val isNew: Boolean? = null,
    @SerializedName("due_at") val dueAt: String? = null,
    @SerializedName("review_count") val reviewCount: Int? = null,
) {
    companion object {
        /**
         * A null or unrecognized status falls through to the unpracticed label.
         */
        fun label(status: String?): String = when (status) {
            "mastered" -> "已掌握"
            "reviewed" -> "复习过"
            "learning" -> "学习中"
            else -> "未练"
        }
    }
}
