/*
 * Draws text and lines onto one PDFBox page content stream using top-left coordinates. Each y is
 * converted to PDFBox's bottom-up space by subtracting it from pageHeight, so with pageHeight 842
 * a y of 100 becomes 742. Text first goes through sanitize, and measureText then gives the width
 * used for alignment.
 */
package com.pelrefen.japanese.platform

import java.awt.Color

import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDFont

/**
 * Apache PDFBox canvas. Speaks our top-left layout coordinates, flipping Y for
 * PDFBox's bottom-left origin, and picks the regular or bold font per style.
 */
internal class PdfBoxCanvas(
    private val cs: PDPageContentStream,
    private val pageHeight: Float,
    private val regular: PDFont,
    private val bold: PDFont,
) : PdfPageCanvas {

    private fun font(style: PdfTextStyle): PDFont = if (style.bold) bold else regular

    /** Replace chars the font can't encode with spaces. */
    private fun sanitize(f: PDFont, text: String): String = buildString {
        for (ch in text) {
            val ok = try {
                // Each char is tried alone, so one char the font can't encode becomes a single
                // space while the rest still print.
                f.encode(ch.toString()); true
            } catch (e: Throwable) {
                false
            }
            append(if (ok) ch else ' ')
        }
    }

    override fun measureText(text: String, style: PdfTextStyle): Float {
        val f = font(style)
        // Glyph widths are in thousandths of an em, so 500 units at size 12 measure 6 points; any
        // failure reports a width of 0.
        return try {
            (f.getStringWidth(sanitize(f, text)) / 1000f) * style.size
        } catch (e: Throwable) {
            0f
        }
    }

    override fun drawText(text: String, x: Float, y: Float, style: PdfTextStyle) {
        val f = font(style)
        val safe = sanitize(f, text) // drop what the font can't encode
        val w = measureText(safe, style)
        val drawX = when (style.align) {
            PdfAlign.LEFT -> x
            // For an x of 100 and a width of 40, CENTER starts at 80 and RIGHT starts at 60.
            PdfAlign.CENTER -> x - w / 2f
            PdfAlign.RIGHT -> x - w
        }
        cs.beginText()
        cs.setFont(f, style.size)
        // The true flag reads the top byte of style.color as alpha.
        cs.setNonStrokingColor(Color(style.color, true))
        cs.newLineAtOffset(drawX, pageHeight - y) // flip: our y is top-down, PDF y is bottom-up
        try {
            cs.showText(safe)
        } catch (e: Throwable) {
            // skip the text rather than fail the whole PDF
        }
        // endText still runs when showText fails, which keeps the text block closed.
        cs.endText()
    }

    override fun drawLine(x1: Float, y1: Float, x2: Float, y2: Float, color: Int, strokeWidth: Float, dashed: Boolean) {
        cs.setStrokingColor(Color(color, true))
        cs.setLineWidth(strokeWidth)
        // The empty pattern restores solid lines, because otherwise a dash set by an earlier call
        // stays in effect on the stream.
        if (dashed) cs.setLineDashPattern(floatArrayOf(4f, 3f), 0f) else cs.setLineDashPattern(floatArrayOf(), 0f)
        cs.moveTo(x1, pageHeight - y1)
        cs.lineTo(x2, pageHeight - y2)
        cs.stroke()
    }
}
