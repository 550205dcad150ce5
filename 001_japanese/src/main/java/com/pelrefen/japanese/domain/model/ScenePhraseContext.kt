/*
 * Holds one line of a scene dialogue: its speaker, Japanese text and Chinese text.
 */
package com.pelrefen.japanese.domain.model

data class ScenePhraseContext(
    val speaker: String,
    val ja: String,
    val zh: String,
)
