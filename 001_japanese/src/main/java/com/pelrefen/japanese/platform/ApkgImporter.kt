/*
 * Exposes .apkg deck import on this platform by forwarding the file straight to ApkgParser.
 */
package com.pelrefen.japanese.platform

import com.pelrefen.japanese.service.ApkgParser
import java.io.File

const val APKG_DESKTOP_HINT = "桌面版把 .apkg 拖进窗口即可，或打开 app.example/import"

object ApkgImporter {
    val isSupported: Boolean = true

    fun parse(file: File): ApkgParser.Result = ApkgParser.parse(file)
}
