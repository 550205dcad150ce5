/*
 * Wraps a batch of diagnostic records into one upload body.
 */
package com.pelrefen.japanese.data.api

data class DiagnosticsUploadRequest(
    val records: List<DiagnosticRecordSync>,
)
