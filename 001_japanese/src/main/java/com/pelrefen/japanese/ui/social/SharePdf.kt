/*
 * Shares a PDF of the current words. It reuses the file from the last export when that file is
 * still on disk; otherwise it regenerates the PDF into the cache under the last file name.
 * Generation runs on the IO dispatcher, and any failure yields null and a toast instead of a
 * share.
 */
package com.pelrefen.japanese.ui.social

import androidx.compose.runtime.MutableState
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.platform.AppToast
import com.pelrefen.japanese.platform.PlatformContext
import com.pelrefen.japanese.service.PdfExportService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sharePdfFile(
    selectedTemplate: MutableState<PdfTemplate>,
    context: PlatformContext,
    currentLevel: String,
    lastGeneratedFile: MutableState<java.io.File?>,
    words: MutableState<List<Word>>,
    lastGeneratedFileName: MutableState<String>
) {
    // This mirrors the mapping in the export path; the template only matters when the file has to
    // be regenerated.
    val serviceTemplate = selectedTemplate.value.let {
        when (it) {
            PdfTemplate.COMPARISON     -> com.pelrefen.japanese.service.PdfTemplate.COMPARISON
            PdfTemplate.WRITE_JAPANESE -> com.pelrefen.japanese.service.PdfTemplate.WRITE_JAPANESE
            PdfTemplate.WRITE_CHINESE  -> com.pelrefen.japanese.service.PdfTemplate.WRITE_CHINESE
        }
    }
    // runCatching turns an exception from generation into null, which takes the failure branch
    // below.
    val file = withContext(Dispatchers.IO) {
        runCatching {
            // Reuse the last generated file if it still exists, otherwise regenerate it
            lastGeneratedFile.value?.takeIf { it.exists() }
                ?: PdfExportService.generateToCache(
                    platformContext = context,
                    words = words.value,
                    template = serviceTemplate,
                    level = currentLevel,
                    filename = lastGeneratedFileName.value
                )
        }.getOrNull()
    }
    if (file != null) {
        AppContainer.instance.actions.sharePdf(file)
    } else {
        AppToast.show("分享失败")
    }
}
