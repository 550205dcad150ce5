/*
 * Runs a single update check on non-desktop platforms and, when AppUpdateChecker.checkIfDue
 * returns release info, shows an AlertDialog offering download, skip or remind-later. The check
 * runs once in a LaunchedEffect, and its result is held in `info`. Setting `info` back to null is
 * what closes the dialog. Each button calls the matching checker method before clearing it, and
 * the busy flag derived from `checking` and `info` is passed to the caller whenever it flips.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.LocalPlatformContext
import com.pelrefen.japanese.platform.isDesktop
import com.pelrefen.japanese.service.AppUpdateChecker

/**
 * Checks for a newer release when due and prompts the user to download it.
 *
 * A release with `forceUpdate` set cannot be dismissed and offers no
 * "later" or "skip". [onBusyChange] reports `true` while the check is
 * running or a prompt is shown.
 */
@Composable
fun AppUpdatePrompt(
    onBusyChange: (Boolean) -> Unit = {},
) {
    // No update prompt on desktop.
    if (isDesktop) return
    val context = LocalPlatformContext.current
    val checker = remember { AppUpdateChecker(context) }
    var info by remember { mutableStateOf<AppUpdateChecker.Info?>(null) }
    // Starts true so the caller is told busy from the first composition, before the check has
    // returned.
    var checking by remember { mutableStateOf(true) }

    LaunchedEffect(Unit) {
        info = checker.checkIfDue()
        checking = false
    }
    // Busy while still checking and while a prompt is shown.
    val busy = checking || info != null
    // Keyed on busy, so the callback fires at first composition and again each time the flag
    // changes, not on every recomposition.
    LaunchedEffect(busy) { onBusyChange(checking || info != null) }

    // A null result means nothing is due, so no dialog is drawn.
    val current = info ?: return
    val actions = AppContainer.instance.actions

    // A forced release stays open: dismissing and downloading don't clear it.
    AlertDialog(
        onDismissRequest = {
            if (!current.forceUpdate) {
                checker.remindLater()
                info = null
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    current.download?.url?.let(actions::openUrl)
                    if (!current.forceUpdate) {
                        checker.markOpenedDownload(current.latestVersion)
                        info = null
                    }
                },
            ) { Text("去更新") }
        },
        dismissButton = {
            // Skip and remind-later are only offered for soft updates.
            if (!current.forceUpdate) {
                TextButton(
                    onClick = {
                        checker.skip(current.latestVersion)
                        info = null
                    },
                ) { Text("跳过这个版本") }
                TextButton(
                    onClick = {
                        checker.remindLater()
                        info = null
                    },
                ) { Text("以后再说") }
            }
        },
        title = { Text("发现新版本 ${current.latestVersion}") },
        text = {
            Column {
                if (current.forceUpdate) Text("这个版本必须更新后才能继续使用。")
                // At most six notes are listed, and when there are none the generic line below is
                // shown instead.
                current.notes.take(6).forEach { Text("· $it") }
                if (current.notes.isEmpty()) Text("修复与改进。")
                current.download?.size?.takeIf { it > 0L }?.let {
                    Spacer(Modifier.height(8.dp))
                    // Integer division floors the byte count to whole mebibytes, so 5_500_000
                    // bytes shows as 5 MB and a package under 1_048_576 bytes shows 0.
                    Text("安装包 ${it / 1_048_576} MB，下载后按系统提示安装即可覆盖升级，数据不会丢。")
                }
            }
        },
    )
}
