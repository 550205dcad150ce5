/*
 * Generates a PDF of the current word list in the chosen template on the IO dispatcher, copies it
 * to the downloads folder, then updates the caller's Compose state. The generated file and its
 * name are kept in state so the share path can reuse them. isGenerating is cleared on both
 * outcomes, and the share dialog opens only after a successful save.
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

internal suspend fun exportPdfToDownloads(
    currentLevel: String,
    selectedTemplate: MutableState<PdfTemplate>,
    context: PlatformContext,
    words: MutableState<List<Word>>,
    lastGeneratedFile: MutableState<java.io.File?>,
    isGenerating: MutableState<Boolean>,
    lastGeneratedFileName: MutableState<String>,
    showShareDialog: MutableState<Boolean>
) {
    // Maps the UI enum one to one onto the service enum; because the when is exhaustive, a new UI
    // constant will not compile until it is mapped here.
    val serviceTemplate = selectedTemplate.value.let {
        when (it) {
            PdfTemplate.COMPARISON     -> com.pelrefen.japanese.service.PdfTemplate.COMPARISON
            PdfTemplate.WRITE_JAPANESE -> com.pelrefen.japanese.service.PdfTemplate.WRITE_JAPANESE
            PdfTemplate.WRITE_CHINESE  -> com.pelrefen.japanese.service.PdfTemplate.WRITE_CHINESE
        }
    }
    // The millisecond timestamp keeps names from repeated exports distinct.
    val fileName = "示例应用_${selectedTemplate.value.label}_${currentLevel}_${System.currentTimeMillis()}.pdf"
    val savedOk = withContext(Dispatchers.IO) {
        // Any exception thrown while generating or saving becomes false, which leads to the
        // failure toast.
        runCatching {
            val generated = PdfExportService.generateToCache(
                platformContext    = context,
                words    = words.value,
                template = serviceTemplate,
                level    = currentLevel,
                filename = fileName
            )
            // This is set before the save, so a generated file is kept even when copying to
            // downloads fails.
            lastGeneratedFile.value = generated
            AppContainer.instance.actions.saveToDownloads(generated, fileName, "application/pdf")
        }.getOrDefault(false)
    }
    isGenerating.value = false
    if (savedOk) {
        lastGeneratedFileName.value = fileName
        showShareDialog.value = true
        AppToast.show("PDF已保存到下载目录")
    } else {
        AppToast.show("PDF保存失败，请重试")
    }
}
