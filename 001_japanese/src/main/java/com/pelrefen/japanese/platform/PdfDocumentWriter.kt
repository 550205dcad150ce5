package com.pelrefen.japanese.platform

import java.io.File

/** 一份 PDF 文档：[page] 追加页，[writeTo] 写到 File。生命周期 = 一份 PDF 的构建过程。 */
interface PdfDocumentWriter : AutoCloseable {
    /** 追加一页；draw 里通过 [PdfPageCanvas] 画内容。 */
    fun page(width: Int, height: Int, draw: PdfPageCanvas.() -> Unit)

    /** 把 PDF 写到 [file]。 */
    fun writeTo(file: File)
}

/** 创建一份新的 PDF 文档起草容器。 */
expect fun createPdfDocument(): PdfDocumentWriter
