package com.pelrefen.japanese.service

/** Records that a stored keyword reached the query through deinflection (見て → 見る). */
data class DeinflectOrigin(
    val originalToken: String,
    val reason: String,
)
