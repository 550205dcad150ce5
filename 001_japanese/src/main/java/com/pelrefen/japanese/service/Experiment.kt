/*
 * Describes one experiment's variants, matching weights and optional exclusion group;
 * defaultVariant reads the first variant and throws on an empty list.
 */
package com.pelrefen.japanese.service

/**
 * A client-side A/B experiment: a weighted set of variants with an optional
 * mutual-exclusion group, plus a default variant.
 */
data class Experiment(
    val id: String,
    /** The first variant is also the default. */
    val variants: List<String>,
    val weights: List<Double>,
    val exclusiveGroup: String?,
    val active: Boolean,
) {
    val defaultVariant: String get() = variants.first()
}
