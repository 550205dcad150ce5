/*
 * Renders one row of a sheet for adding a word to word lists, for use inside a lazy list. For each
 * index it reads the shared map from list id to word ids, shows a checkbox for whether the current
 * word is in that list, and shows the list name and its word count. Tapping anywhere on the row
 * runs a toggle object built from the scope, the container and the same shared state.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.WordList
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.CoroutineScope

/**
 * The shared state is read through `.value` during composition, so replacing the map recomposes
 * every row.
 */
internal class AddToListSheetItemContent(
    private val items: List<WordList>,
    private val wordId: Long,
    private val coroutineScope: CoroutineScope,
    private val app: AppContainer,
    private val wordListItemIdsDelegate: MutableState<Map<Long, List<Long>>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // `index` must be within `items`, or this throws.
        val list = items[index]
        // A list with no map entry counts as empty, so it shows unchecked with a count of 0.
        val listWordIds = wordListItemIdsDelegate.value[list.id].orEmpty()
        val isInList = wordId in listWordIds
        // `isInList` is a key, so the toggle is rebuilt after membership flips. The shared state
        // is not a key because it is the same object across recompositions.
        val onToggle = remember(coroutineScope, isInList, app, list, wordId) {
            ToggleWordInList(coroutineScope, isInList, app, list, wordId, wordListItemIdsDelegate)
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle)
                .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
        ) {
            // Setting `onCheckedChange` to null makes the checkbox display-only. Taps go to the
            // row's `clickable`, so one tap fires exactly one toggle.
            Checkbox(
                checked = isInList,
                onCheckedChange = null,
                colors = CheckboxDefaults.colors(checkedColor = AppColors.primary),
            )
            Spacer(Modifier.width(AppSpacing.md))
            Column(Modifier.weight(1f)) {
                Text(
                    list.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = AppFont.body.copy(fontWeight = FontWeight.Medium),
                )
                // The count is the size of this list's id list; for example, three ids show "3"
                // before the suffix.
                Text(
                    "${listWordIds.size}个单词",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = AppFont.caption,
                )
            }
        }
        HorizontalDivider(Modifier.padding(horizontal = AppSpacing.base))
    }
}
