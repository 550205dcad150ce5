/*
 * The shadowing library: category chips ("全部" plus the server's categories) over a grid of
 * shadowing books. Tapping a book stores it in ListenNavState and opens its article list.
 */
package com.pelrefen.japanese.ui.listen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.data.listen.ListenNavState
import com.pelrefen.japanese.data.listen.ShadowBookDto
import com.pelrefen.japanese.data.listen.editorialArtwork
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * The view model defaults to one built by the viewModel factory, so it outlives recomposition and
 * holds the chips, the load state and the books.
 */
@Composable
fun ShadowLibraryScreen(navController: NavController, vm: ShadowLibraryViewModel = viewModel { ShadowLibraryViewModel() }) {
    // Reads the current UI snapshot. Any new emission recomposes the whole screen.
    val ui = vm.ui.collectAsState().value
    // Keyed on vm, so loadIfNeeded runs when the screen first composes and again only if a
    // different view model is passed in.
    LaunchedEffect(vm) { vm.loadIfNeeded() }
    // The article list route carries no argument, so the chosen book travels through
    // ListenNavState. It must be written before navigate, or the article list would read the
    // previous book.
    val onOpenBook: (ShadowBookDto) -> Unit = { book ->
        ListenNavState.book = book
        navController.navigate(Screen.ListenArticles.route)
    }
    Column(Modifier.fillMaxSize()) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = AppSpacing.base, vertical = AppSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        ) {
            // The "全部" chip counts as selected exactly when no category id is selected, and
            // tapping it clears the filter.
            item { FilterChip("全部", ui.selectedCategoryId == null) { vm.selectCategory(null) } }
            // Chips are keyed by category id. remember(vm, c) keeps one click action per category
            // across recompositions, and a missing name shows as an empty label.
            items(ui.categories, key = { it.id }) { c ->
                FilterChip(c.name.orEmpty(), ui.selectedCategoryId == c.id, remember(vm, c) { ShadowCategorySelectAction(vm, c) })
            }
        }
        // Every state other than Ready, including Idle, replaces the grid with the shared state
        // box, whose retry calls vm.reload.
        if (ui.state != BrowseState.Ready) {
            BrowseStateBox(ui.state, onRetry = vm::reload)
        } else {
            val books = ui.books
            // Adaptive columns fit as many columns of at least 150dp as the width allows, for
            // example two on a 320dp-wide grid.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                contentPadding = PaddingValues(AppSpacing.base),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
            ) {
                // Items are counted by position with no stable key, so a change to the book list
                // rebinds cells by index.
                items(
                    count = books.size,
                    contentType = ShadowLibraryItemsContentType(ShadowLibraryItemsNoKey, books),
                ) { index ->
                    val book = books[index]
                    // The open action is remembered per book, so it is only rebuilt when the book
                    // or the open callback changes.
                    val onClick = remember(onOpenBook, book) { ShadowBookOpenAction(onOpenBook, book) }
                    Column(Modifier.clickable(onClick = onClick), verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
                        // The cover is given no URL, so it is built only from the title and the
                        // book's editorial artwork.
                        ListenCover(url = null, title = book.title, artwork = book.editorialArtwork)
                        Text(book.title.orEmpty(), style = AppFont.body, color = MaterialTheme.colorScheme.onSurface, maxLines = 2)
                        // Only premium books get the "会员" caption under their title.
                        if (book.isPremium) Text("会员", style = AppFont.caption, color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }
    }
}
