package com.pelrefen.japanese.platform

/**
 * 平台中立的"PDF 画布"，屏蔽各平台 PDF 绘制实现的差异。
 *
 * 文本绘制走 [PdfTextStyle]；线条绘制支持实线 / 虚线。
 */
interface PdfPageCanvas {
    /**
     * 在 (x, y) 位置绘制 [text]，样式由 [style] 决定。
     */
    fun drawText(text: String, x: Float, y: Float, style: PdfTextStyle)

    /**
     * 画一条线。[dashed] = true 时使用虚线，否则实线。
     */
    fun drawLine(x1: Float, y1: Float, x2: Float, y2: Float, color: Int, strokeWidth: Float, dashed: Boolean = false)

    /** 测量文本宽度。 */
    fun measureText(text: String, style: PdfTextStyle): Float
}
