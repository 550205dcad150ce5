/*
 * Top-level collection of scene phrase categories tagged with a version number.
 */
package com.pelrefen.japanese.domain.model

data class ScenePhraseBundle(
    val version: Int,
    val categories: List<ScenePhraseCategory>
)
