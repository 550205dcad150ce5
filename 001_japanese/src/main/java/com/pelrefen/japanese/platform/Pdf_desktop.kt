package com.pelrefen.japanese.platform

/** 创建一份新的 PDF 文档起草容器。Desktop 用 Apache PDFBox。 */
actual fun createPdfDocument(): PdfDocumentWriter = PdfBoxDocument()
