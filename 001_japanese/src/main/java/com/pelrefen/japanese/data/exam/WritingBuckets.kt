/*
 * Sorts writing fixes into mistakes, unnatural and polish lists, each possibly null.
 */
package com.pelrefen.japanese.data.exam

data class WritingBuckets(
    val mistakes: List<WritingFix>? = null,
    val unnatural: List<WritingFix>? = null,
    val polish: List<WritingFix>? = null
)
