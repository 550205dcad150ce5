/*
 * A text file picked for import: its file name and its whole text, and the per-platform picker
 * that yields one.
 */
package com.pelrefen.japanese.platform

import androidx.compose.runtime.Composable

/** 选中的导入文本文件：文件名 + 全文（UTF-8）。 */
class PickedTextFile(
    val name: String,
    val text: String,
)

/** 返回启动文件选择的 lambda；取消或读取失败时回调 null。 */
@Composable
expect fun rememberImportFilePicker(onPicked: (PickedTextFile?) -> Unit): () -> Unit
