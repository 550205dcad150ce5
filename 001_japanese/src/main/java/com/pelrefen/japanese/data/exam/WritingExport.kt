/*
 * Carries an optional url with its expiresAt text and ttlHours count.
 */
package com.pelrefen.japanese.data.exam

data class WritingExport(
    val url: String? = null,
    val expiresAt: String? = null,
    val ttlHours: Int? = null
)
