/*
 * One Gson-parsed page of grammar points; the JSON field per_page maps to perPage.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

/** 语法库分页 */
data class GrammarListPage(
    val items: List<GrammarPoint>? = null,
    val total: Int? = null,
    val page: Int? = null,
    @SerializedName("per_page") val perPage: Int? = null,
    val pages: Int? = null,
) {
    /**
     * A null page or pages counts as 1, so page 2 of 3 has more, while null pages never does.
     */
    val hasMore: Boolean get() = (page ?: 1) < (pages ?: 1)
}
