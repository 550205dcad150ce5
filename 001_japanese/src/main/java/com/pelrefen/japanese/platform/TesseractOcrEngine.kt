/*
 * The desktop OcrEngine: Tesseract through tess4j with its Japanese model. The model folder comes
 * from TESSDATA_PREFIX or the usual install places (Debian/Ubuntu, Homebrew, Windows installer),
 * and the engine counts as available only when jpn.traineddata is there and the native library
 * loads. Each call decodes the image with ImageIO, turns it into 8-bit gray pixels and runs its own
 * Tesseract instance on the IO dispatcher, since one instance is not safe across threads.
 */
package com.pelrefen.japanese.platform

import java.awt.Color
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.sourceforge.tess4j.Tesseract

class TesseractOcrEngine(
    private val dataDir: File? = findTessdata(),
) : OcrEngine {

    /** Loading the native library once tells whether it is installed at all. */
    private val libraryLoads: Boolean by lazy {
        runCatching { net.sourceforge.tess4j.util.LoadLibs.getTessAPIInstance() }
            .onFailure { AppLog.w(TAG, "Tesseract 动态库加载失败：${it.message}") }
            .isSuccess
    }

    override fun isAvailable(): Boolean = dataDir != null && libraryLoads

    override val unavailableReason: String?
        get() = when {
            dataDir == null -> "未找到 Tesseract 日语识别数据（jpn.traineddata）"
            !libraryLoads -> "未安装 Tesseract OCR 引擎"
            else -> null
        }

    override suspend fun recognize(imageBytes: ByteArray): String? = withContext(Dispatchers.IO) {
        if (!isAvailable()) return@withContext null
        val image = runCatching { ImageIO.read(ByteArrayInputStream(imageBytes)) }.getOrNull()
            ?: return@withContext null
        runCatching {
            val tesseract = Tesseract().apply {
                setDatapath(dataDir!!.absolutePath)
                setLanguage(LANGUAGE)
                // Keeps Japanese runs together instead of spacing out every character.
                setVariable("preserve_interword_spaces", "1")
            }
            val gray = toGray(image)
            val pixels = (gray.raster.dataBuffer as DataBufferByte).data
            val buffer = ByteBuffer.allocateDirect(pixels.size).put(pixels).flip() as ByteBuffer
            tesseract.doOCR(gray.width, gray.height, buffer, 8, null, null).trim()
        }.onFailure { AppLog.w(TAG, "文字识别失败：${it.message}", it) }
            .getOrNull()
    }

    /**
     * Raw 8-bit gray pixels go straight to Tesseract, so no Leptonica conversion is needed;
     * transparent areas become white.
     */
    private fun toGray(src: BufferedImage): BufferedImage {
        val gray = BufferedImage(src.width, src.height, BufferedImage.TYPE_BYTE_GRAY)
        val g = gray.createGraphics()
        try {
            g.color = Color.WHITE
            g.fillRect(0, 0, src.width, src.height)
            g.drawImage(src, 0, 0, null)
        } finally {
            g.dispose()
        }
        return gray
    }

    companion object {
        private const val TAG = "TesseractOcr"
        private const val LANGUAGE = "jpn"

        private val CANDIDATES = listOf(
            "/usr/share/tesseract-ocr/5/tessdata",
            "/usr/share/tesseract-ocr/4.00/tessdata",
            "/usr/share/tessdata",
            "/usr/local/share/tessdata",
            "/opt/homebrew/share/tessdata",
            "C:\\Program Files\\Tesseract-OCR\\tessdata",
        )

        /** The first folder that holds the Japanese model, or null. */
        fun findTessdata(): File? =
            (listOfNotNull(System.getenv("TESSDATA_PREFIX")) + CANDIDATES)
                .map(::File)
                .firstOrNull { File(it, "$LANGUAGE.traineddata").isFile }
    }
}
