/*
 * Describes one experiment; every field except id may be null.
 */
package com.pelrefen.japanese.data.api

data class ExperimentDto(
    val id: String,
    val variants: List<String>?,
    val weights: List<Double>?,
    val exclusive_group: String?,
    val active: Boolean?,
)
