/*
 * Turns the update service's state into UI: each State variant becomes either a dialog or a
 * one-shot toast effect. The composable keeps no state of its own. It reads `updates.state` and
 * forwards button clicks to the service through snooze, skip, download, cancelDownload, install
 * and dismiss. Store builds open a URL instead of downloading an installer.
 */
package com.pelrefen.japanese.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.AppToast
import com.pelrefen.japanese.platform.DesktopUpdateService

/** Mac App Store 商品页 */
private const val STORE_URL = "macappstore://apps.apple.com/app/id0000000000"

/**
 * 桌面端更新弹窗：发现新版时展示版本与更新说明；
 * 下载完点「安装并重启」后，若 install 返回 true 则调 [onQuitForInstall] 退出应用。
 */
@Composable
fun UpdateDialog(updates: DesktopUpdateService, onQuitForInstall: () -> Unit) {
    // collectAsState recomposes whenever the service's state flow emits, so the `when` below
    // always renders the latest state.
    val state by updates.state.collectAsState()

    // Binding the delegated value to `s` gives a stable local, so smart casts to each State
    // subtype hold inside the nested lambdas.
    when (val s = state) {
        is DesktopUpdateService.State.Available -> {
            AlertDialog(
                onDismissRequest = { if (!s.info.forceUpdate) updates.snooze() },
                title = { Text("发现新版本 ${s.info.latestVersion}") },
                text = {
                    Column {
                        if (s.info.forceUpdate) Text("这个版本必须更新后才能继续使用。")
                        s.info.notes.forEach { Text("· $it") }
                        // Shown only when the notes list is empty, so the body never lacks a
                        // description line.
                        if (s.info.notes.isEmpty()) Text("修复与改进。")
                        if (updates.isStoreBuild) {
                            Spacer(Modifier.height(8.dp))
                            Text("点「去更新」会打开 App Store，在那里点更新即可。")
                        } else {
                            // Size is in bytes, and integer division floors it to whole MB:
                            // 52,428,800 shows 50 MB, and anything under 1 MiB shows 0 MB. A null
                            // or non-positive size hides the line.
                            s.info.download?.size?.takeIf { it > 0 }?.let {
                                Spacer(Modifier.height(8.dp))
                                Text("安装包 ${it / 1024 / 1024} MB")
                            }
                        }
                    }
                },
                confirmButton = {
                    if (updates.isStoreBuild) {
                        // After handing off to the store, the version is skipped so this dialog is
                        // not offered again for it.
                        TextButton(onClick = {
                            // 商店构建不下载安装包：交给系统打开下载地址，没有地址时打开 App Store 商品页
                            AppContainer.instance.actions.openUrl(s.info.download?.url?.takeIf { it.isNotBlank() } ?: STORE_URL)
                            updates.skip(s.info.latestVersion)
                        }) { Text("去更新") }
                    } else {
                        TextButton(onClick = { updates.download(s.info) }) { Text("立即更新") }
                    }
                },
                dismissButton = {
                    if (!s.info.forceUpdate) {
                        // Skip and Later appear only when the update is not forced, so a forced
                        // dialog has no dismiss button at all.
                        TextButton(onClick = { updates.skip(s.info.latestVersion) }) { Text("跳过") }
                        TextButton(onClick = { updates.snooze() }) { Text("稍后") }
                    }
                },
            )
        }

        is DesktopUpdateService.State.Downloading -> {
            // The empty onDismissRequest means only the cancel button closes this dialog while
            // downloading.
            AlertDialog(
                onDismissRequest = {},
                title = { Text("正在下载 ${s.info.latestVersion}") },
                text = {
                    Column {
                        LinearProgressIndicator(
                            progress = { s.progress },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(8.dp))
                        // Progress is treated as a 0–1 fraction and truncated: 0.456 shows 45%.
                        Text("${(s.progress * 100).toInt()}%")
                    }
                },
                confirmButton = {
                    TextButton(onClick = { updates.cancelDownload() }) { Text("取消") }
                },
            )
        }

        is DesktopUpdateService.State.Downloaded -> {
            AlertDialog(
                onDismissRequest = { updates.dismiss() },
                title = { Text("下载完成") },
                text = {
                    Text("点「安装并重启」将关闭应用并完成覆盖，完成后请从「应用程序」重新打开。")
                },
                confirmButton = {
                    TextButton(onClick = {
                        val quit = updates.install(s.file)
                        if (quit) onQuitForInstall() else updates.dismiss()
                    }) { Text("安装并重启") }
                },
                dismissButton = {
                    TextButton(onClick = { updates.dismiss() }) { Text("稍后") }
                },
            )
        }

        is DesktopUpdateService.State.Failed -> {
            // Keyed on `s`, the effect runs once per Failed value rather than on every
            // recomposition, then dismisses so the toast does not repeat.
            LaunchedEffect(s) {
                AppToast.show(s.message)
                updates.dismiss()
            }
        }

        is DesktopUpdateService.State.UpToDate -> {
            LaunchedEffect(s) {
                AppToast.show("已经是最新版本")
                updates.dismiss()
            }
        }

        // Nothing is rendered while idle or checking.
        DesktopUpdateService.State.Idle,
        DesktopUpdateService.State.Checking -> Unit
    }
}
