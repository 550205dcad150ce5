/*
 * Compose building blocks for the reading tool: a pill row and a dropdown that both move an
 * article word between ArticleWordCategory entries, and a small popup showing clipboard text. Both
 * pickers loop over ArticleWordCategory.entries, label each entry with shortTitle and mark the
 * item's current category. They keep no state and only report the chosen category through a
 * callback, so the caller must update the item and recompose. The popup likewise reports open and
 * close through callbacks.
 */
package com.pelrefen.japanese.ui.tools

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.service.ArticleWordCategory
import com.pelrefen.japanese.service.ArticleWordItem
import com.pelrefen.japanese.service.WordLookupResult
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/** 一行胶囊标签,点某个切换归类 */
@Composable
private fun CategoryRow(item: ArticleWordItem, onChangeCategory: (ArticleWordCategory) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.xl, vertical = AppSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "这个词：", color = AppColors.textPlaceholder, style = AppFont.caption)
        // One pill per enum entry, in declaration order; only the pill equal to item.category is
        // drawn as selected.
        ArticleWordCategory.entries.forEach { cat ->
            val on = cat == item.category
            // The click lambda is remembered per callback and category, so recomposition reuses it
            // unless onChangeCategory changes. A selected pill is filled with categoryColor, has
            // white text and no border; the others are outlined on the surface color.
            Surface(
                onClick = remember(onChangeCategory, cat) { { onChangeCategory(cat) } },
                shape = RoundedCornerShape(AppRadius.full),
                color = if (on) categoryColor(cat) else MaterialTheme.colorScheme.surface,
                border = if (on) null else BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                Text(
                    text = shortTitle(cat),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    style = AppFont.caption,
                    fontWeight = FontWeight.SemiBold,
                    color = if (on) Color.White else AppColors.textLabel
                )
            }
        }
    }
}

/**
 * The when is exhaustive over the enum, so a new category will not compile until it gets a label
 * here, which keeps both pickers complete.
 */
private fun shortTitle(cat: ArticleWordCategory) = when (cat) {
    ArticleWordCategory.SKIP -> "放过"
    ArticleWordCategory.READING_HINT -> "阅读提示"
    ArticleWordCategory.LONG_TERM -> "长期记住"
}

@Composable
private fun CategoryMenu(item: ArticleWordItem, onDismiss: () -> Unit, onPick: (ArticleWordCategory) -> Unit) {
    // The menu is always expanded: the caller shows it by composing it and hides it by no longer
    // composing it. Choosing an item only calls onPick, so the caller must also close the menu
    // then.
    DropdownMenu(expanded = true, onDismissRequest = onDismiss) {
        ArticleWordCategory.entries.forEach { cat ->
            DropdownMenuItem(
                text = {
                    Text(
                        text = shortTitle(cat),
                        fontWeight = if (cat == item.category) FontWeight.SemiBold else null
                    )
                },
                onClick = { onPick(cat) }
            )
        }
    }
}

/** 剪贴板查词弹框:点击跳转,可关闭 */
@Composable
private fun ClipboardPopup(
    text: String,
    result: WordLookupResult?,
    modifier: Modifier,
    onOpen: () -> Unit,
    onClose: () -> Unit
) {
    // The whole card is clickable and opens the lookup, and its width is capped at 320dp.
    Surface(
        modifier = modifier
            .widthIn(max = 320.dp)
            .clickable(onClick = onOpen),
        shape = RoundedCornerShape(AppRadius.md),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, AppColors.primary.copy(alpha = 0.5f)),
        shadowElevation = 6.dp
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the text the remaining width and cuts it to one ellipsized line, so
            // long text never pushes the close mark out.
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = AppFont.caption
            )
            // This has its own clickable, so a tap on × calls onClose instead of onOpen.
            Text(
                text = "×",
                modifier = Modifier
                    .clickable(onClick = onClose)
                    .padding(start = 8.dp),
                color = AppColors.textPlaceholder
            )
        }
    }
}
