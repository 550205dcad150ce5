package com.pelrefen.japanese.platform

/**
 * Platform OCR. `recognize` takes the raw encoded image bytes rather than a
 * platform image type and returns the recognised text.
 */
interface OcrEngine {
    /** imageBytes: encoded image bytes. */
    suspend fun recognize(imageBytes: ByteArray): String?

    /** Whether OCR can actually run on this platform/build. */
    fun isAvailable(): Boolean

    /** A short human-readable reason OCR is unavailable, if any. */
    val unavailableReason: String?
}
