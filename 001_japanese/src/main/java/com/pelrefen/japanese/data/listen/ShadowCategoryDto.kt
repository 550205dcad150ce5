/*
 * One listening category from the category list; a missing sort order sorts as 0.
 */
package com.pelrefen.japanese.data.listen

import com.google.gson.annotations.SerializedName

data class ShadowCategoryDto(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String? = null,
    @SerializedName("sortOrder", alternate = ["sort_order"]) val sortOrder: Int? = null,
)
