/*
 * Lays out a list of words as a paginated A4 word sheet through the platform PDF abstraction.
 * generatePdf works out how many rows fit on a page from fixed margins and a per-template row
 * height. For each page it draws the header, the column headers, that page's slice of words and
 * the footer. The header and row helpers use the same column x positions for each template, so
 * headings and row text line up. generateToCache writes the resulting document to a file in the
 * cache directory and closes it.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.platform.PdfAlign
import com.pelrefen.japanese.platform.PdfDocumentWriter
import com.pelrefen.japanese.platform.PdfPageCanvas
import com.pelrefen.japanese.platform.PdfTextStyle
import com.pelrefen.japanese.platform.PlatformContext
import com.pelrefen.japanese.platform.createPdfDocument
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * PDF 导出服务：在 [PdfDocumentWriter] 平台抽象上绘制词汇表。
 *
 * [generateToCache] 为便捷入口（写入 context 缓存目录）。
 */
object PdfExportService {

    // A4 页面尺寸（pt），595 x 842
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842

    // 页边距
    private const val MARGIN_LEFT = 40f
    private const val MARGIN_RIGHT = 40f
    private const val MARGIN_TOP = 50f
    private const val MARGIN_BOTTOM = 50f
    /**
     * Evaluates to 515 as a Float, since the Int page width minus Float margins is a Float; every
     * column position is MARGIN_LEFT plus a fraction of this width.
     */
    private const val CONTENT_WIDTH = PAGE_WIDTH - MARGIN_LEFT - MARGIN_RIGHT

    private const val ROW_HEIGHT_PRACTICE = 48f
    private const val ROW_HEIGHT_COMPARISON = 32f
    private const val HEADER_HEIGHT = 60f
    private const val FOOTER_HEIGHT = 30f

    // 颜色常量
    private const val COLOR_TITLE = 0xFF3B5BDB.toInt() // 主蓝
    private const val COLOR_SUBTITLE = 0xFF4B4F6B.toInt() // 灰蓝
    private const val COLOR_BODY = 0xFF1E2033.toInt() // 深色正文
    private const val COLOR_LIGHT = 0xFF8B90B0.toInt() // 浅灰
    private const val COLOR_SEPARATOR = 0xFFDDE0EF.toInt() // 分隔线
    private const val COLOR_ROW_LINE = 0xFFECEDF6.toInt() // 行分割线

    // 统一样式对象，避免按行重复分配 PdfTextStyle。
    private val titleStyle = PdfTextStyle(18f, COLOR_TITLE, bold = true)
    private val subtitleStyle = PdfTextStyle(11f, COLOR_SUBTITLE)
    private val headerTextStyle = PdfTextStyle(10f, COLOR_SUBTITLE, bold = true)
    private val japaneseStyle = PdfTextStyle(13f, COLOR_BODY)
    private val bodyStyle = PdfTextStyle(11f, COLOR_BODY)
    private val numberStyle = PdfTextStyle(10f, COLOR_LIGHT)
    private val posStyle = PdfTextStyle(9f, COLOR_LIGHT)
    private val footerStyle = PdfTextStyle(9f, COLOR_LIGHT, align = PdfAlign.CENTER)

    // 线宽
    private const val SEPARATOR_WIDTH = 1f
    private const val ROW_LINE_WIDTH = 0.5f
    private const val DASH_WIDTH = 0.8f

    /**
     * 生成 PDF。返回未写盘的 [PdfDocumentWriter]，由调用方写出并关闭，
     * 如 `use { it.writeTo(file) }`。
     */
    fun generatePdf(
        words: List<Word>,
        template: PdfTemplate,
        levelTitle: String = "",
    ): PdfDocumentWriter {
        val doc = createPdfDocument()
        // An empty list yields a single page with only a centred message, with no header, column
        // headers or footer.
        if (words.isEmpty()) {
            doc.page(PAGE_WIDTH, PAGE_HEIGHT) {
                drawText(
                    "暂无词汇数据", PAGE_WIDTH / 2f, PAGE_HEIGHT / 2f,
                    PdfTextStyle(14f, COLOR_LIGHT, align = PdfAlign.CENTER),
                )
            }
            return doc
        }

        // Every template other than COMPARISON uses the taller practice row height.
        val rowHeight = when (template) {
            PdfTemplate.COMPARISON -> ROW_HEIGHT_COMPARISON
            else -> ROW_HEIGHT_PRACTICE
        }
        val contentTop = MARGIN_TOP + HEADER_HEIGHT
        val contentBottom = PAGE_HEIGHT - MARGIN_BOTTOM - FOOTER_HEIGHT
        val availableHeight = contentBottom - contentTop - 20f
        // With these constants contentTop is 110 and contentBottom is 762, so availableHeight is
        // 632: 13 rows per page at 48 pt, or 19 at 32 pt. coerceAtLeast keeps the divisor in the
        // next line above zero.
        val rowsPerPage = ((availableHeight / rowHeight).toInt()).coerceAtLeast(1)
        // Ceiling division: 40 words at 19 rows per page gives (40 + 18) / 19 = 3 pages.
        val totalPages = ((words.size + rowsPerPage - 1) / rowsPerPage).coerceAtLeast(1)
        // Formatted once, outside the page loop, so every page of one document carries the same
        // date.
        val today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))

        for (pageIndex in 0 until totalPages) {
            doc.page(PAGE_WIDTH, PAGE_HEIGHT) {
                val c = this
                drawHeader(c, template, levelTitle, today)
                // Column headers sit at y 124, above the first row, which starts at contentTop +
                // 20 = 130.
                drawColumnHeaders(c, template, contentTop + 14f)

                val startIdx = pageIndex * rowsPerPage
                // The last page takes only the remaining words; in the 40-word example page 3
                // covers indices 38 until 40.
                val endIdx = (startIdx + rowsPerPage).coerceAtMost(words.size)
                val pageWords = words.subList(startIdx, endIdx)
                val rowStartY = contentTop + 20f

                pageWords.forEachIndexed { i, word ->
                    val y = rowStartY + i * rowHeight
                    // Row numbers run on across pages: with 19 rows per page, the first row of
                    // page 2 is numbered 20.
                    drawWordRow(c, word, template, y, rowHeight, startIdx + i + 1)
                    // Separator lines are drawn only between rows, so no line follows the last row
                    // on a page.
                    if (i < pageWords.lastIndex) {
                        c.drawLine(
                            MARGIN_LEFT, y + rowHeight, MARGIN_LEFT + CONTENT_WIDTH, y + rowHeight,
                            COLOR_ROW_LINE, ROW_LINE_WIDTH,
                        )
                    }
                }
                // Page numbers shown in the footer are 1-based.
                drawFooter(c, pageIndex + 1, totalPages)
            }
        }
        return doc
    }

    /**
     * 便捷入口：生成 PDF 并写入缓存目录。等价于
     * `generatePdf(...).use { it.writeTo(file) }`。
     */
    fun generateToCache(
        platformContext: PlatformContext,
        words: List<Word>,
        template: PdfTemplate,
        level: String,
        filename: String,
    ): File {
        val file = File(platformContext.cacheDir, filename)
        // use closes the writer even when writeTo throws, so the caller only receives the file.
        generatePdf(words, template, level).use { it.writeTo(file) }
        return file
    }

    /**
     * Draws at fixed offsets from MARGIN_TOP: the title at 72, the subtitle at 90 and the
     * separator at 106, all above contentTop at 110.
     */
    private fun drawHeader(
        canvas: PdfPageCanvas,
        template: PdfTemplate,
        levelTitle: String,
        today: String,
    ) {
        // 主标题
        val title = "示例应用 · ${template.displayName}"
        canvas.drawText(title, MARGIN_LEFT, MARGIN_TOP + 22f, titleStyle)

        // 副标题：等级 + 日期
        val subtitle = buildString {
            // A blank levelTitle drops both the title and its separator, leaving only the date.
            if (levelTitle.isNotBlank()) append("$levelTitle | ")
            append(today)
        }
        canvas.drawText(subtitle, MARGIN_LEFT, MARGIN_TOP + 40f, subtitleStyle)

        // 分隔线
        canvas.drawLine(
            MARGIN_LEFT, MARGIN_TOP + 56f, MARGIN_LEFT + CONTENT_WIDTH, MARGIN_TOP + 56f,
            COLOR_SEPARATOR, SEPARATOR_WIDTH,
        )
    }

    private fun drawColumnHeaders(canvas: PdfPageCanvas, template: PdfTemplate, y: Float) {
        val style = headerTextStyle
        // These x offsets must stay in step with those in drawWordRow for the same template, or
        // headings and row text drift apart; for example, the 0.30 column starts at 40 + 154.5 =
        // 194.5.
        when (template) {
            PdfTemplate.COMPARISON -> {
                canvas.drawText("#", MARGIN_LEFT, y, style)
                canvas.drawText("日文", MARGIN_LEFT + 36f, y, style)
                canvas.drawText("假名", MARGIN_LEFT + CONTENT_WIDTH * 0.30f, y, style)
                canvas.drawText("中文释义", MARGIN_LEFT + CONTENT_WIDTH * 0.55f, y, style)
                canvas.drawText("词性", MARGIN_LEFT + CONTENT_WIDTH * 0.85f, y, style)
            }
            PdfTemplate.WRITE_JAPANESE -> {
                canvas.drawText("#", MARGIN_LEFT, y, style)
                canvas.drawText("中文释义", MARGIN_LEFT + 36f, y, style)
                canvas.drawText("请写出日语", MARGIN_LEFT + CONTENT_WIDTH * 0.45f, y, style)
            }
            PdfTemplate.WRITE_CHINESE -> {
                canvas.drawText("#", MARGIN_LEFT, y, style)
                canvas.drawText("日文", MARGIN_LEFT + 36f, y, style)
                canvas.drawText("假名", MARGIN_LEFT + CONTENT_WIDTH * 0.30f, y, style)
                canvas.drawText("请写出中文", MARGIN_LEFT + CONTENT_WIDTH * 0.55f, y, style)
            }
        }
    }

    private fun drawWordRow(
        canvas: PdfPageCanvas,
        word: Word,
        template: PdfTemplate,
        rowY: Float,
        rowHeight: Float,
        rowNumber: Int,
    ) {
        // Row midpoint plus 4 pt; for the first practice row that is 130 + 24 + 4 = 158, and the
        // writing line drawn 6 pt lower lands at 164.
        val centerY = rowY + rowHeight / 2f + 4f

        // 序号
        canvas.drawText("$rowNumber", MARGIN_LEFT, centerY, numberStyle)

        when (template) {
            PdfTemplate.COMPARISON -> {
                // Falls back to kana when kanji is null, in which case the same kana also appears
                // in the next column.
                val displayJp = word.kanji ?: word.kana
                canvas.drawText(displayJp, MARGIN_LEFT + 36f, centerY, japaneseStyle)
                canvas.drawText(word.kana, MARGIN_LEFT + CONTENT_WIDTH * 0.30f, centerY, bodyStyle)
                canvas.drawText(word.primaryMeaning, MARGIN_LEFT + CONTENT_WIDTH * 0.55f, centerY, bodyStyle)
                canvas.drawText(word.partOfSpeech, MARGIN_LEFT + CONTENT_WIDTH * 0.85f, centerY, posStyle)
            }
            PdfTemplate.WRITE_JAPANESE -> {
                canvas.drawText(word.primaryMeaning, MARGIN_LEFT + 36f, centerY, bodyStyle)

                // 书写虚线（日语书写区）
                val dashStartX = MARGIN_LEFT + CONTENT_WIDTH * 0.45f
                // The writing line stops 4 pt short of the right content edge.
                val dashEndX = MARGIN_LEFT + CONTENT_WIDTH - 4f
                canvas.drawLine(
                    dashStartX, centerY + 6f, dashEndX, centerY + 6f,
                    COLOR_LIGHT, DASH_WIDTH, dashed = true,
                )
            }
            PdfTemplate.WRITE_CHINESE -> {
                val displayJp = word.kanji ?: word.kana
                canvas.drawText(displayJp, MARGIN_LEFT + 36f, centerY, japaneseStyle)
                canvas.drawText(word.kana, MARGIN_LEFT + CONTENT_WIDTH * 0.30f, centerY, bodyStyle)

                // 书写虚线（中文书写区）
                val dashStartX = MARGIN_LEFT + CONTENT_WIDTH * 0.55f
                val dashEndX = MARGIN_LEFT + CONTENT_WIDTH - 4f
                canvas.drawLine(
                    dashStartX, centerY + 6f, dashEndX, centerY + 6f,
                    COLOR_LIGHT, DASH_WIDTH, dashed = true,
                )
            }
        }
    }

    private fun drawFooter(canvas: PdfPageCanvas, currentPage: Int, totalPages: Int) {
        // Sits at 792, below contentBottom at 762, so the footer stays clear of the row area.
        val footerY = PAGE_HEIGHT - MARGIN_BOTTOM

        // 左侧品牌标识
        canvas.drawText("示例应用", MARGIN_LEFT, footerY, PdfTextStyle(9f, COLOR_LIGHT))

        // 居中页码
        canvas.drawText("第 $currentPage / $totalPages 页", PAGE_WIDTH / 2f, footerY, footerStyle)
    }
}
