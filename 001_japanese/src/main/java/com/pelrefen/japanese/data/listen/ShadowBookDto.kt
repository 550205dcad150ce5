/*
 * One listening book from the book lists. Lists leave out books flagged is_premium, and the id and
 * title pick the editorial artwork.
 */
package com.pelrefen.japanese.data.listen

import com.google.gson.annotations.SerializedName

data class ShadowBookDto(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("title") val title: String? = null,
    @SerializedName("is_premium", alternate = ["isPremium"]) val isPremium: Boolean = false,
)
