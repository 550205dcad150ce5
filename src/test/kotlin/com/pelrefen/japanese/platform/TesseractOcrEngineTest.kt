/*
 * Checks the Tesseract OCR engine end to end. It draws Japanese text in black on white into an
 * image, encodes it as PNG and expects the engine to read back 日本語. The availability assertion
 * reports unavailableReason when the engine cannot run.
 */
package com.pelrefen.japanese.platform

import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class TesseractOcrEngineTest {
    @Test
    fun readsJapaneseTextOfADrawnImage() {
        val image = BufferedImage(520, 140, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, image.width, image.height)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color.BLACK
        // The glyphs are drawn in this CJK font at 64 points.
        g.font = Font("Noto Sans CJK JP", Font.PLAIN, 64)
        g.drawString("日本語の勉強", 30, 95)
        g.dispose()
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()

        val engine = TesseractOcrEngine()
        assertTrue(engine.isAvailable(), engine.unavailableReason)
        // recognize suspends, so runBlocking waits for it; a null result becomes an empty string,
        // and spaces are removed before the substring check.
        val text = runBlocking { engine.recognize(png) }.orEmpty().replace(" ", "")
        assertTrue("日本語" in text, "recognized: $text")
    }
}
