/*
 * Builds a desktop PDF with PDFBox. Each page call appends a page and runs the caller's drawing on
 * a canvas over that page's content stream. writeTo saves all pages so far, and close frees the
 * document. Fonts are embedded into the one shared PDDocument and reused by every page. Font
 * loading falls back from bundled files to system fonts to Helvetica, so a font is always
 * returned.
 */
package com.pelrefen.japanese.platform

import java.io.File
import org.apache.fontbox.ttf.TrueTypeCollection
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import kotlin.io.use

/** Desktop 导出用的 PDF 文档实现：[PDDocument] + [PdfBoxCanvas]。 */
internal class PdfBoxDocument : PdfDocumentWriter {
    /**
     * Owns every page and embedded font, so it must stay open until writeTo has run.
     */
    private val doc = PDDocument()

    // 延迟加载 CJK（日文 / 中文）字体。优先级：
    //   1) 内置字体（bold 时先试 NotoSansJP-Bold，再 NotoSansJP-Regular、NotoSansSC-Regular）；
    //   2) 系统字体兜底 —— 按 macOS / Windows / 其它平台各自的候选列表；
    //   3) Helvetica（最后兜底）。
    private val regular: PDFont by lazy { loadCjkFont(bold = false) }
    /**
     * Both lazy fonts are loaded on the first page call, because the canvas constructor receives
     * both of them.
     */
    private val bold: PDFont by lazy { loadCjkFont(bold = true) }

    private fun loadCjkFont(bold: Boolean): PDFont {
        // 1) 内置字体（优先）。
        val bundled = listOfNotNull(
            if (bold) "fonts/NotoSansJP-Bold.ttf" else null,
            "fonts/NotoSansJP-Regular.ttf",
            "fonts/NotoSansSC-Regular.ttf",
        )
        for (res in bundled) {
            // A missing resource gives null and moves on to the next candidate; a stream that
            // fails to parse is caught below.
            val stream = PdfBoxDocument::class.java.classLoader.getResourceAsStream(res) ?: continue
            try {
                return stream.use { PDType0Font.load(doc, it) }
            } catch (_: Throwable) { /* 字体损坏，试下一个候选 */ }
        }

        // 2) 系统字体——macOS / Windows / Linux 都做兜底。
        // 每项的第二个值表示该候选是否算作粗体。
        val candidates = when {
            // The heavy Hiragino file counts as bold and is skipped when regular is asked for. The
            // Linux list has no bold entry, so nothing is skipped there.
            PlatformContext.isMac -> listOf(
                "/System/Library/Fonts/ヒラギノ角ゴシック W6.ttc" to true,
                "/System/Library/Fonts/ヒラギノ角ゴシック W3.ttc" to false,
                "/System/Library/Fonts/Hiragino Sans GB.ttc" to false, // 简中兜底
                "/System/Library/Fonts/PingFang.ttc" to false,
                "/Library/Fonts/Arial Unicode.ttf" to false,
            )
            PlatformContext.isWindows -> listOf(
                "C:\\Windows\\Fonts\\YuGothB.ttc" to true,
                "C:\\Windows\\Fonts\\YuGothM.ttc" to false,
                "C:\\Windows\\Fonts\\meiryo.ttc" to false,
                "C:\\Windows\\Fonts\\msgothic.ttc" to false,
                "C:\\Windows\\Fonts\\msyh.ttc" to false,
            )
            else -> listOf(
                "/usr/share/fonts/opentype/noto/NotoSansCJK-Regular.ttc" to false,
                "/usr/share/fonts/truetype/noto/NotoSansCJK-Regular.ttc" to false,
            )
        }
        // Example: bold is requested on Windows and YuGothB.ttc exists, so YuGothM, meiryo and the
        // rest are skipped and only YuGothB is tried.
        for ((path, wantBold) in candidates) {
            if (!bold && wantBold) continue
            // 想要 bold 而当前候选不是 bold 时：只要列表里有存在的 bold 候选就跳过当前项。
            if (bold && !wantBold) {
                // 如果列表里没有可用的 bold，就退而求其次接受常规
                if (candidates.any { it.second && File(it.first).exists() }) continue
            }
            val f = File(path)
            if (!f.exists()) continue
            try {
                val font: PDFont? = if (path.endsWith(".ttc", ignoreCase = true)) {
                    var picked: PDFont? = null
                    // Only the first font in the collection is loaded, as an embedded subset;
                    // later fonts are visited but ignored.
                    TrueTypeCollection(f).processAllFonts { ttf ->
                        if (picked == null) picked = PDType0Font.load(doc, ttf, /* embedSubset = */ true)
                    }
                    picked
                } else {
                    PDType0Font.load(doc, f)
                }
                // Null means the collection held no font.
                if (font != null) return font
            } catch (_: Throwable) { /* 尝试下一候选 */ }
        }

        // 3) 最后兜底——Helvetica，不能写中文但至少 PDF 能生成。
        return PDType1Font(if (bold) Standard14Fonts.FontName.HELVETICA_BOLD else Standard14Fonts.FontName.HELVETICA)
    }

    override fun page(width: Int, height: Int, draw: PdfPageCanvas.() -> Unit) {
        val page = PDPage(PDRectangle(width.toFloat(), height.toFloat()))
        doc.addPage(page)
        // use closes the content stream once draw returns, even if draw throws.
        PDPageContentStream(doc, page).use { cs ->
            draw(PdfBoxCanvas(cs, height.toFloat(), regular, bold))
        }
    }

    override fun writeTo(file: File) {
        // Creates any missing parent folders; a bare file name has no parent, so nothing is
        // created.
        file.parentFile?.mkdirs()
        doc.save(file)
    }

    override fun close() {
        doc.close()
    }
}
