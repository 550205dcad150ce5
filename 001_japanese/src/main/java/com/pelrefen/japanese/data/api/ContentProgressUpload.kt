/*
 * Bundles progress records and review log entries into one payload.
 */
package com.pelrefen.japanese.data.api

data class ContentProgressUpload(
    val progress: List<ContentProgressSync>,
    val entries: List<ReviewLogSync>
)
