/*
 * Upload result; both fields are nullable, so callers must handle absent values.
 */
package com.pelrefen.japanese.data.api

data class ExposureSyncResponse(val success: Boolean?, val uploaded: Int?)
