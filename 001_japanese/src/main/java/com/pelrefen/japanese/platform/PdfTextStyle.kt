/*
 * Immutable text settings that canvas drawing and measuring take.
 */
package com.pelrefen.japanese.platform

data class PdfTextStyle(
    val size: Float,
    val color: Int,
    val bold: Boolean = false,
    val align: PdfAlign = PdfAlign.LEFT,
)
