/*
 * The articles of one shadowing book (the one stored in ListenNavState.book), each with its saved
 * progress. Tapping an article hands an Article source to the listen player.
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
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.data.listen.ListenNavState
import com.pelrefen.japanese.data.listen.ShadowApiClient
import com.pelrefen.japanese.data.listen.ShadowArticleDto
import com.pelrefen.japanese.ui.exam.ExamScaffold
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * Takes the book from ListenNavState, not from route arguments. With no book set, the screen shows
 * a fixed empty state and never calls load.
 */
@Composable
fun ArticleListScreen(navController: NavController, vm: ArticleListViewModel = viewModel { ArticleListViewModel() }) {
    val book = ListenNavState.book
    val ui = vm.ui.collectAsState().value
    // Keyed by the book id, so load runs again only when a different book is selected.
    LaunchedEffect(book?.id) { book?.let { vm.load(it.id) } }
    ExamScaffold(title = book?.title ?: "跟读", onBack = { navController.popBackStack() }) { padding ->
        if (book == null || ui.state != BrowseState.Ready) {
            BrowseStateBox(
                book?.let { ui.state } ?: BrowseState.Empty("没有选中素材"),
                onRetry = { book?.let { vm.reload(it.id) } },
                modifier = Modifier.padding(padding),
            )
            return@ExamScaffold
        }
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(AppSpacing.base),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
        ) {
            // Rows are keyed by article id, so a row keeps its identity when the list is reloaded.
            items(ui.articles, key = { it.id }) { article ->
                ArticleRow(article, vm) {
                    // The player route carries no arguments, so the source is stored in shared nav
                    // state before navigating. Null titles become "".
                    ListenNavState.playerSource = ListenPlayerViewModel.Source.Article(
                        id = article.id,
                        title = article.title.orEmpty(),
                        bookTitle = book.title.orEmpty(),
                        mediaPath = article.mediaPath,
                        coverPath = article.coverImage,
                        videoPath = article.videoFile,
                    )
                    navController.navigate(Screen.ListenPlayer.route)
                }
            }
        }
    }
}

@Composable
private fun ArticleRow(article: ShadowArticleDto, vm: ArticleListViewModel, onClick: () -> Unit) {
    // Null when no progress is saved for this article, and the row then shows no bar.
    val progress = vm.progressOf(article.id)
    Row(
        Modifier.fillMaxWidth().clickable(enabled = article.hasPlayableMedia || article.hasVideo, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        ListenCover(url = ShadowApiClient.staticUrl(article.coverImage), modifier = Modifier.width(96.dp), title = article.title)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
            Text(article.title.orEmpty(), style = AppFont.body, color = MaterialTheme.colorScheme.onSurface, maxLines = 2)
            // hasSubtitle is a number. Only 0 shows the no-subtitle note, and any other value
            // shows nothing.
            if (article.hasSubtitle == 0) {
                Text("暂无字幕", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (progress != null) ThinProgressBar(progress.percent)
        }
    }
}
