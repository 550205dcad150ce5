/*
 * One entry of the particle table: the particle, its grammatical category, a one-line summary and
 * example usages glossed in Chinese.
 */
package com.pelrefen.japanese.service

data class JapaneseParticle(
    val surface: String,
    val category: String,
    val summary: String,
    val usages: List<String>,
)
