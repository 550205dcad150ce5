/*
 * Shows an always-on-top, fixed-size settings window for the mini study mode while `visible` is
 * true. Every control reads its current value from `prefs` and writes changes back only through
 * that object's update methods. The window holds no settings state of its own. `hotkeyRegistered`,
 * `onClose` and `onOpenMain` come from the caller, which also decides when the window exists.
 * Platform checks change only label and hint text, not which settings are offered.
 */
package com.pelrefen.japanese.desktop.mini

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.pelrefen.japanese.platform.PlatformContext
import com.pelrefen.japanese.ui.theme.PelrefenTheme

/** 摸鱼模式设置小窗：外观 / 透明度 / 老板键 / 防截图 / 罗马音 / 快捷键说明。 */
@Composable
fun ApplicationScope.MiniSettingsWindow(
    visible: Boolean,
    prefs: MiniStudyPrefs,
    hotkeyRegistered: Boolean,
    onClose: () -> Unit,
    onOpenMain: () -> Unit,
    icon: Painter? = null,
) {
    // Returning early removes the `Window` from composition, which disposes it. Its remembered
    // window state is dropped with it, so reopening starts again at the default size.
    if (!visible) return
    // The close button only calls `onClose`. The window disappears only once the caller passes
    // `visible = false`.
    Window(
        onCloseRequest = onClose,
        state = rememberWindowState(size = DpSize(380.dp, 460.dp)),
        title = "摸鱼模式",
        icon = icon,
        resizable = false,
        alwaysOnTop = true,
    ) {
        PelrefenTheme {
            Surface(modifier = Modifier.fillMaxSize()) {
                // The window is fixed at 460dp and cannot be resized, so the column scrolls when
                // its content is taller. Because padding comes after the scroll modifier, the 20dp
                // inset scrolls with the content.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                ) {
                    // —— 外观 ——
                    Text("外观", style = MaterialTheme.typography.labelLarge)
                    Spacer(Modifier.height(6.dp))
                    FlowRow(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Each `MiniSkin` entry gets one chip. A chip shows as selected only when
                        // `prefs.skin` equals that entry, so exactly one chip is highlighted
                        // whenever the stored skin is one of the entries.
                        MiniSkin.entries.forEach { s ->
                            FilterChip(
                                selected = prefs.skin == s,
                                onClick = { prefs.updateSkin(s) },
                                label = { Text(s.label) },
                            )
                        }
                    }

                    Spacer(Modifier.height(14.dp))

                    // —— 透明度 ——
                    Text(
                        "鼠标不在上面时的透明度  ${(prefs.opacity * 100).toInt()}%",
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // The slider is limited to 30%–100% opacity. The label above truncates with
                    // `toInt`, so 0.657 shows as 65%. `updateOpacity` is called for each drag
                    // step, not just when the drag ends.
                    Slider(
                        value = prefs.opacity,
                        onValueChange = { prefs.updateOpacity(it) },
                        valueRange = 0.3f..1.0f,
                    )

                    Spacer(Modifier.height(8.dp))

                    // —— 老板键 ——
                    Text(
                        "老板键（任何窗口下都生效：一键收起 / 再按呼出）",
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Spacer(Modifier.height(6.dp))
                    FlowRow(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Selection compares `prefs.hotkey` with each option by equality. If the
                        // stored hotkey is not in `HotkeyOptions.all`, no chip appears selected.
                        HotkeyOptions.all.forEach { o ->
                            FilterChip(
                                selected = prefs.hotkey == o,
                                onClick = { prefs.updateHotkey(o) },
                                label = { Text(o.label) },
                            )
                        }
                    }
                    // This window never registers the hotkey itself. The warning depends only on
                    // the `hotkeyRegistered` flag passed in by the caller.
                    if (!hotkeyRegistered) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "这个组合没注册上（可能被别的软件占了），换一个试试",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    Spacer(Modifier.height(12.dp))

                    // —— 防串屏 ——
                    CheckRow(
                        checked = prefs.hideFromCapture,
                        onChange = { prefs.updateHideFromCapture(it) },
                        label = if (PlatformContext.isMac)
                            "截图 / 老式录屏里不显示小窗"
                        else
                            "会议共享 / 截图里不显示小窗（Win10 2004 起）",
                    )
                    // This extra note appears only on macOS. It sits under the capture checkbox,
                    // indented so it lines up with that checkbox's label.
                    if (PlatformContext.isMac) {
                        Text(
                            "macOS 15.4 起，Zoom / 腾讯会议这类新版会议软件共享整个屏幕时仍会带上小窗，系统没有开放拦截的接口；开会时建议共享单个窗口，或按老板键先收起。",
                            modifier = Modifier.padding(start = 12.dp, bottom = 6.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    CheckRow(
                        checked = prefs.showRomaji,
                        onChange = { prefs.updateShowRomaji(it) },
                        label = "显示罗马音",
                    )

                    Spacer(Modifier.height(12.dp))
                    // The shortcut for returning to the main window is written as "⌘O" on macOS
                    // and as "Ctrl+O" on other platforms.
                    Text(
                        "键位：空格翻开 · 1 不认识 2 模糊 3 认识 4 简单 · ←/→ 换词 · P 发音 · F 收藏 · Esc 收起 · ${if (PlatformContext.isMac) "⌘" else "Ctrl+"}O 回主窗口\n小窗里背的词和主窗口、手机端同一份进度。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )

                    Spacer(Modifier.height(12.dp))
                    // Both buttons go through the caller's callbacks. "回主窗口" runs `onOpenMain` and
                    // "关闭" runs `onClose`, the same action as the title-bar close.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = onOpenMain) { Text("回主窗口") }
                        TextButton(onClick = onClose) { Text("关闭") }
                    }
                }
            }
        }
    }
}

/**
 * Only the `Checkbox` toggles the value. The label text next to it has no click handler, so
 * clicking the text leaves `checked` unchanged.
 */
@Composable
private fun CheckRow(checked: Boolean, onChange: (Boolean) -> Unit, label: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}
