/*
 * Gives a composable a launcher that opens a native AWT load dialog limited to .csv, .tsv and .txt
 * names. It reads the chosen file as UTF-8 and passes a PickedTextFile, or null, to the latest
 * callback. The work runs through SwingUtilities.invokeLater on the AWT event thread, where
 * showing a LOAD dialog blocks until the user closes it.
 */
package com.pelrefen.japanese.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import java.awt.Frame
import java.io.File
import javax.swing.SwingUtilities

@Composable
public actual fun rememberImportFilePicker(onPicked: (PickedTextFile?) -> Unit): () -> Unit {
    // The delegate makes a launcher captured earlier still call the newest onPicked.
    val callback by rememberUpdatedState(onPicked)
    return {
        SwingUtilities.invokeLater {
            val dialog =
                java.awt.FileDialog(null as Frame?, "选择 CSV / 文本文件", java.awt.FileDialog.LOAD).apply {
                    setFilenameFilter { _, name ->
                        val lower = name.lowercase()
                        lower.endsWith(".csv") ||
                            lower.endsWith(".tsv") ||
                            lower.endsWith(".txt")
                    }
                }
            dialog.isVisible = true
            val parent = dialog.directory
            val name = dialog.file
            dialog.dispose()
            val picked =
                if (parent != null && name != null) {
                    runCatching { File(parent, name).readText(Charsets.UTF_8) }
                        .getOrNull()
                        ?.let { PickedTextFile(name, it) }
                } else {
                    null
                }
            callback(picked)
        }
    }
}
