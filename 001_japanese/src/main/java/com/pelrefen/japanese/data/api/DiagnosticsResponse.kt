/*
 * Reply to a diagnostics upload: a success flag and an accepted count.
 */
package com.pelrefen.japanese.data.api

data class DiagnosticsResponse(
    val ok: Boolean,
    val accepted: Int,
)
