/*
 * Shows a bottom-sheet style panel that lets the user add the word identified by wordId to saved
 * word lists, remove it from them, or create a new list that starts with that word. Two pieces of
 * Compose state drive the UI: the list of WordList rows, and a map from each list id to the word
 * ids stored in it. Every repository write runs in a coroutine from rememberCoroutineScope and is
 * followed by a re-read of the affected ids, so the checkmarks always come from stored data rather
 * than being toggled locally.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.WordList
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.launch

@Composable
fun AddToListSheet(wordId: Long, onDismiss: () -> Unit) {
    val app     = AppContainer.instance
    val scope   = rememberCoroutineScope()

    var wordLists         by remember { mutableStateOf<List<WordList>>(emptyList()) }
    // Keys are list ids and values are the word ids in that list; it stays empty until loading
    // finishes, so every row renders as not containing the word until then.
    var wordListItemIds   by remember { mutableStateOf<Map<Long, List<Long>>>(emptyMap()) }
    var showCreateDialog  by remember { mutableStateOf(false) }
    var newListName       by remember { mutableStateOf("") }
    // Default icon, restored after each successful creation.
    var newListIcon       by remember { mutableStateOf("📝") }
    var isCreating        by remember { mutableStateOf(false) }

    // Load all word lists together with the word ids each one contains
    LaunchedEffect(Unit) {
        // Lists and their ids are read one after another, and the map is assigned once at the end,
        // so the rows show their checks together after one recomposition.
        wordLists = app.wordRepository.getAllWordLists()
        val map = mutableMapOf<Long, List<Long>>()
        wordLists.forEach { list -> map[list.id] = app.wordRepository.getWordListItemIds(list.id) }
        wordListItemIds = map
    }

    // The dialog exists only while this flag is true; cancelling or dismissing just clears the
    // flag and keeps the typed name and icon.
    if (showCreateDialog) {
        AlertDialog(
            onDismissRequest = { showCreateDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    if (newListName.isNotBlank() && !isCreating) {
                        isCreating = true
                        // A blank name does nothing and leaves the dialog open; otherwise the list
                        // is created, the word is inserted, and the dialog closes only after these
                        // suspend calls complete.
                        scope.launch {
                            // The id returned by createWordList is what links the new WordListItem
                            // to the just-created list.
                            val newId = app.wordRepository.createWordList(newListName, newListIcon)
                            app.wordRepository.addToWordList(newId, wordId)
                            wordLists = app.wordRepository.getAllWordLists()
                            // Each iteration copies the current map and assigns a new one,
                            // producing one state write per list, so a sheet with five lists
                            // triggers five map replacements.
                            wordLists.forEach { list ->
                                wordListItemIds = wordListItemIds.toMutableMap().also { m ->
                                    m[list.id] = app.wordRepository.getWordListItemIds(list.id)
                                }
                            }
                            // Resetting the fields here means the next dialog opens blank with the
                            // default icon.
                            newListName = ""
                            newListIcon = "📝"
                            showCreateDialog = false
                            isCreating = false
                        }
                    }
                }) { Text("创建") }
            },
            dismissButton = {
                TextButton(onClick = { showCreateDialog = false }) { Text("取消") }
            },
            title = { Text("新建词单") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                    // take counts UTF-16 chars, so a single emoji outside the basic plane already
                    // uses both allowed chars and any extra typing is dropped.
                    OutlinedTextField(value = newListIcon, onValueChange = { newListIcon = it.take(2) },
                        label = { Text("图标") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                    OutlinedTextField(value = newListName, onValueChange = { newListName = it },
                        placeholder = { Text("词单名称") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                }
            }
        )
    }

    // The bottom padding keeps the last control clear of the sheet's lower edge.
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = AppSpacing.xxxl)) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // A 36 by 4 dp rounded bar centred at the top, drawn in the outline colour as a drag
            // handle.
            Box(Modifier.padding(top = AppSpacing.sm).width(36.dp).height(4.dp)
                .clip(RoundedCornerShape(2.dp)).background(MaterialTheme.colorScheme.outline))
        }
        Spacer(Modifier.height(AppSpacing.base))

        Text(
            text     = "加入词单",
            style    = AppFont.title.copy(fontSize = 20.sp),
            modifier = Modifier.padding(horizontal = AppSpacing.base),
            color    = MaterialTheme.colorScheme.onSurface
        )
        Spacer(Modifier.height(AppSpacing.lg))

        // The placeholder also shows during the initial load, because wordLists starts empty.
        if (wordLists.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(AppSpacing.xl), contentAlignment = Alignment.Center) {
                Text(
                    text  = "还没有词单",
                    style = AppFont.body,
                    color = AppColors.textPlaceholder
                )
            }
        } else {
            // Capping the height at 300 dp makes long collections scroll inside the sheet instead
            // of pushing the create button off screen.
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp)) {
                // A list whose id is missing from the map is treated as not containing the word,
                // because the null result of the lookup fails the equality check against true.
                items(wordLists) { list ->
                    val isInList = wordListItemIds[list.id]?.contains(wordId) == true
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .padding(horizontal = AppSpacing.base, vertical = 6.dp),
                        verticalAlignment    = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // A corner radius far larger than the chip's height rounds both ends
                        // fully, giving a pill around the icon and name.
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(AppColors.surfaceMuted)
                                .padding(horizontal = 14.dp, vertical = 8.dp)
                        ) {
                            Text(
                                text  = "${list.icon.orEmpty()} ${list.name}",
                                style = AppFont.body,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                        }
                        // The 44 dp square is the toggle target; its background shows membership,
                        // filled with the success colour when the word is in the list.
                        Box(
                            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(10.dp))
                                .then(if (isInList) Modifier.background(AppColors.success) else Modifier.background(MaterialTheme.colorScheme.surface))
                                .clickable {
                                    scope.launch {
                                        // isInList was captured when this row last composed, so a
                                        // tap acts on the state that was on screen at that moment.
                                        if (isInList) {
                                            app.wordRepository.removeFromWordList(list.id, wordId)
                                        } else {
                                            app.wordRepository.addToWordList(list.id, wordId)
                                        }
                                        // Only this list's entry is re-read and replaced, and the
                                        // map is copied so Compose sees a new value and recomposes
                                        // the row.
                                        wordListItemIds = wordListItemIds.toMutableMap().also { m ->
                                            m[list.id] = app.wordRepository.getWordListItemIds(list.id)
                                        }
                                    }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            // Check icon for a member list and plus icon otherwise, mirroring the
                            // background colour chosen above.
                            if (isInList) {
                                Icon(
                                    Icons.Outlined.Check,
                                    contentDescription = "Is added to list",
                                    tint = Color.White,
                                    modifier = Modifier.size(20.dp)
                                )
                            } else {
                                Icon(
                                    Icons.Outlined.Add,
                                    contentDescription = "添加",
                                    tint = AppColors.textTertiary,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(AppSpacing.md))

        // Opens the creation dialog; the new list gets the current word as its first item once
        // created.
        TextButton(
            onClick  = { showCreateDialog = true },
            modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.base)
        ) {
            Icon(Icons.Outlined.Add, contentDescription = "添加", tint = AppColors.primary, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("新建词单", style = AppFont.body, color = AppColors.primary)
        }
    }
}
