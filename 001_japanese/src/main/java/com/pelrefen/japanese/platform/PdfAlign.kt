package com.pelrefen.japanese.platform

/** How the x passed to [PdfPageCanvas.drawText] is interpreted. */
enum class PdfAlign { LEFT, CENTER, RIGHT }
