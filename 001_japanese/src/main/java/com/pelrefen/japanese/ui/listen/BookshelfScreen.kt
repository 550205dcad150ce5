/*
 * The reading bookshelf: a search field, a row of level chips and the list of books. Tapping a
 * book stores it in ListenNavState and opens the book detail.
 */
package com.pelrefen.japanese.ui.listen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.data.listen.ListenNavState
import com.pelrefen.japanese.data.listen.ReadingBookDto
import com.pelrefen.japanese.data.listen.ShadowApiClient
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * Keyed by the view model, so loadIfNeeded runs once per view model instance. The view model
 * itself decides whether a load is needed.
 */
@Composable
fun BookshelfScreen(navController: NavController, vm: BookshelfViewModel = viewModel { BookshelfViewModel() }) {
    // The State object, not just its value, goes to the level chips so they read the current
    // selection when they run.
    val uiState = vm.ui.collectAsState()
    val ui = uiState.value
    LaunchedEffect(vm) { vm.loadIfNeeded() }
    Column(Modifier.fillMaxSize()) {
        // Each keystroke goes to setSearchText. The keyboard's search action is what calls reload.
        OutlinedTextField(
            value = ui.searchText,
            onValueChange = vm::setSearchText,
            modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.base, vertical = AppSpacing.sm),
            placeholder = { Text("搜索书名") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { vm.reload() }),
        )
        // The chips come from the fixed LEVELS list on the view model, not from the loaded books.
        val levels = BookshelfViewModel.LEVELS
        LazyRow(
            contentPadding = PaddingValues(horizontal = AppSpacing.base),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        ) {
            // BookshelfItemsContent builds each chip from its index. The items have no key, so
            // chips are matched by position.
            items(
                count = levels.size,
                contentType = BookshelfItemsContentType(BookshelfItemsNoKey, levels),
            ) { index -> BookshelfItemsContent(levels, vm, uiState).invoke(this, index) }
        }
        // A state other than Ready replaces only the book list. The search field and level chips
        // stay usable, and retry calls reload.
        if (ui.state != BrowseState.Ready) {
            BrowseStateBox(ui.state, onRetry = vm::reload)
        } else {
            LazyColumn(
                contentPadding = PaddingValues(AppSpacing.base),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
            ) {
                // Books are keyed by id, so a row keeps its identity across reloads.
                items(ui.books, key = { it.id }) { book ->
                    BookRow(book) {
                        // The detail route has no arguments, so the book must be stored before
                        // navigating. BookDetailScreen reads it from ListenNavState.readingBook.
                        ListenNavState.readingBook = book
                        navController.navigate(Screen.ListenBookDetail.route)
                    }
                }
            }
        }
    }
}

@Composable
private fun BookRow(book: ReadingBookDto, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        // The cover is a 64 dp wide thumbnail in a 3:4 portrait ratio.
        ListenCover(
            url = ShadowApiClient.staticUrl(book.coverImage),
            modifier = Modifier.width(64.dp),
            aspectRatio = 3f / 4f,
            title = book.title,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
            Text(book.title.orEmpty(), style = AppFont.body, color = MaterialTheme.colorScheme.onSurface, maxLines = 2)
            // A null or blank author hides the author line.
            book.author?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
                book.levels.forEach { LevelBadge(it) }
                // The chapter count is shown only when the book reports one.
                book.totalChapters?.let {
                    Text("$it 章", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
