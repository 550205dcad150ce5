/*
 * Builds the reading tool's side panel as one vertically scrolling column. From top to bottom it
 * shows an optional clipboard-watch toggle, a lookup card or placeholder for the selected token,
 * that token's category row, and two word lists taken from the ArticleClassification. Every value
 * arrives as a parameter, and every user action leaves through a callback, so the caller owns the
 * selection, lookup result, loading flag and toggle state.
 */
package com.pelrefen.japanese.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.platform.supportsClipboardWatch
import com.pelrefen.japanese.service.ArticleClassification
import com.pelrefen.japanese.service.ArticleWordCategory
import com.pelrefen.japanese.service.ArticleWordItem
import com.pelrefen.japanese.service.ReadingToken
import com.pelrefen.japanese.service.WordLookupResult
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * Stateless panel: nothing here mutates its inputs, so any visible change needs the caller to pass
 * new values and recompose.
 */
@Composable
private fun SidePanel(
    c: ArticleClassification,
    selected: ReadingToken?,
    lookup: WordLookupResult?,
    isLoading: Boolean,
    clipboardOn: Boolean,
    onClipboardToggle: (Boolean) -> Unit,
    onPickItem: (ArticleWordItem) -> Unit,
    /** 从面板直接调整当前选中词的分类 */
    onChangeCategory: (itemKey: String, category: ArticleWordCategory) -> Unit,
    /** 进入开口练习 */
    onStudy: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberScrollState keeps the scroll offset across recompositions, so a new selection does
    // not jump the panel back to the top.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 剪贴板监听开关，仅在平台支持时显示。
        if (supportsClipboardWatch) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppSpacing.base, vertical = AppSpacing.sm),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.ContentPaste,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = AppColors.primary,
                )
                Spacer(Modifier.width(AppSpacing.sm))
                // weight(1f) gives the two text lines all the width the icon and switch leave,
                // which pins the switch to the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "剪贴板监听",
                        style = AppFont.body.copy(fontWeight = FontWeight.Medium),
                    )
                    Text(
                        text = "在别的窗口复制日语，这里立刻弹释义",
                        style = AppFont.caption,
                        color = AppColors.textPlaceholder,
                    )
                }
                // The switch shows clipboardOn only; unless the caller stores the value from
                // onClipboardToggle and passes it back, the switch snaps back.
                Switch(
                    checked = clipboardOn,
                    onCheckedChange = onClipboardToggle,
                )
            }
            HorizontalDivider()
        }

        // 顶部：选中词释义卡
        if (selected == null && lookup == null) {
            Text(
                text = "点左边任意一个词",
                modifier = Modifier.padding(AppSpacing.base),
                color = AppColors.textPlaceholder,
                style = AppFont.caption,
            )
        } else {
            // With no selected token, the card gets an empty surface while still showing the
            // lookup.
            ReadingLookupCard(
                surface = selected?.token?.surface ?: "",
                lookup = lookup,
                isLoading = isLoading,
            )
            // 释义卡下方一行：当前选中词的分类
            val selectedItem = c.item(selected?.itemKey)
            // The category row appears only when the selected token's itemKey resolves to an item
            // in c.
            if (selectedItem != null) {
                // 参数不变时复用同一 lambda，以便 CategoryRow 可跳过重组。
                val onPickCategory = remember(onChangeCategory, selectedItem) {
                    { cat: ArticleWordCategory -> onChangeCategory(selectedItem.itemKey, cat) }
                }
                // The remember keys rebuild the lambda whenever the selection changes, so the
                // captured itemKey always matches the item shown in the row.
                CategoryRow(selectedItem, onPickCategory)
            }
            HorizontalDivider()
        }

        // 列表：值得长期记住
        val longTerm = c.longTerm
        // The header count is the list size, so three long-term items give the title "值得长期记住 3".
        PanelList(
            title = "值得长期记住 ${longTerm.size}",
            items = longTerm,
            onPick = onPickItem,
        )
        // 有长期词时显示练习按钮。
        if (longTerm.isNotEmpty()) {
            // The button repeats the same longTerm.size as the header, and it is hidden when the
            // list is empty.
            TextButton(
                onClick = onStudy,
                modifier = Modifier.padding(horizontal = AppSpacing.sm),
            ) {
                Text(
                    text = "开口练习 ${longTerm.size} 个",
                    color = AppColors.primary,
                )
            }
        }
        // 列表：阅读时提示
        val hints = c.readingHint
        // Both lists share onPickItem, so the callback receives the item but not which list it
        // came from.
        PanelList(
            title = "阅读时提示 ${hints.size}",
            items = hints,
            onPick = onPickItem,
        )
        // Trailing space lets the last hint scroll clear of the panel's bottom edge.
        Spacer(Modifier.size(AppSpacing.xxxl))
    }
}
