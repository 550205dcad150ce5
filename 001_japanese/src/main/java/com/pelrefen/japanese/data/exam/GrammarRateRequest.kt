/*
 * Gson request body for rating a grammar point. usedHint defaults to false and pickedChoiceId to
 * null when they are not set.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

data class GrammarRateRequest(
    @SerializedName("grammar_id") val grammarId: Int,
    val rating: String,
    @SerializedName("used_hint") val usedHint: Boolean = false,
    @SerializedName("picked_choice_id") val pickedChoiceId: Int? = null
)
