/*
 * One reading book (the one stored in ListenNavState.readingBook): cover, title, author and
 * description, then its chapters with saved progress. Tapping a chapter hands a Chapter source to
 * the listen player.
 */
package com.pelrefen.japanese.ui.listen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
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
import com.pelrefen.japanese.data.listen.ListenProgress
import com.pelrefen.japanese.data.listen.ReadingChapterDto
import com.pelrefen.japanese.data.listen.ShadowApiClient
import com.pelrefen.japanese.ui.exam.ExamScaffold
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * Takes the book from ListenNavState.readingBook. Until the view model's detail arrives, the
 * header uses the book's own fields; after that the detail fields win where they are non-null.
 */
@Composable
fun BookDetailScreen(navController: NavController, vm: BookDetailViewModel = viewModel { BookDetailViewModel() }) {
    val book = ListenNavState.readingBook
    val ui = vm.ui.collectAsState().value
    // Keyed by the book id, so the detail loads once for each selected book.
    LaunchedEffect(book?.id) { book?.let { vm.load(it.id) } }
    ExamScaffold(title = book?.title ?: "书籍", onBack = { navController.popBackStack() }) { padding ->
        if (book == null) {
            BrowseStateBox(BrowseState.Empty("没有选中书籍"), onRetry = {}, modifier = Modifier.padding(padding))
            return@ExamScaffold
        }
        val detail = ui.detail
        // Empty until a detail with chapters arrives, so no chapter rows render before then.
        val chapters: List<ReadingChapterDto> = detail?.chapters.orEmpty()
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(AppSpacing.base),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        ) {
            // The header renders in every load state, built from the book fields whenever the
            // detail is still missing.
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.md)) {
                    // Prefers the detail cover and falls back to the book's cover path.
                    ListenCover(
                        url = ShadowApiClient.staticUrl(detail?.coverImage ?: book.coverImage),
                        modifier = Modifier.width(96.dp),
                        aspectRatio = 3f / 4f,
                        title = book.title,
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
                        Text(detail?.title ?: book.title.orEmpty(), style = AppFont.heading, color = MaterialTheme.colorScheme.onSurface)
                        (detail?.author ?: book.author)?.let {
                            Text(it, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // Level badges always come from the book, never from the detail.
                        Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs)) { book.levels.forEach { LevelBadge(it) } }
                    }
                }
                (detail?.description ?: book.description)?.takeIf { it.isNotBlank() }?.let {
                    Text(it, Modifier.padding(top = AppSpacing.md), style = AppFont.body, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // Loading, empty and failure states appear as one item under the header. Retry reloads
            // by the book id.
            if (ui.state != BrowseState.Ready) {
                item { Box(Modifier.fillMaxWidth()) { BrowseStateBox(ui.state, onRetry = { vm.reload(book.id) }) } }
            } else {
                // Builds the player source from the chapter. A null chapter title becomes "第 N 章",
                // for example "第 3 章" for chapter 3. The book title and cover prefer the detail.
                val onOpenChapter: (ReadingChapterDto) -> Unit = { chapter ->
                    ListenNavState.playerSource = ListenPlayerViewModel.Source.Chapter(
                        id = chapter.id,
                        bookTitle = detail?.title ?: book.title.orEmpty(),
                        chapterTitle = chapter.title ?: "第 ${chapter.chapterNumber} 章",
                        coverPath = detail?.coverImage ?: book.coverImage,
                    )
                    navController.navigate(Screen.ListenPlayer.route)
                }
                // Chapter items have no key, only a content type from the helper, so rows are
                // matched by position.
                items(
                    count = chapters.size,
                    contentType = ReadingChapterItemsContentType(ReadingChapterItemsNoKey, chapters),
                ) { index -> ReadingChapterItemsContent(chapters, vm, onOpenChapter).invoke(this, index) }
            }
        }
    }
}

/** One chapter: number and title, its length, and the saved progress when there is some. */
@Composable
internal fun ChapterRow(chapter: ReadingChapterDto, progress: ListenProgress?, onClick: () -> Unit) {
    // The whole row is clickable. A null title still keeps the number prefix, for example "3. ".
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = AppSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.xs),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${chapter.chapterNumber}. ${chapter.title.orEmpty()}",
                Modifier.weight(1f),
                style = AppFont.body,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
            )
            // The length is shown only for a positive duration. A zero or negative value hides it.
            if (chapter.duration > 0) {
                Text(formatDuration(chapter.duration), style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // The bar appears only when saved progress exists.
        if (progress != null) ThinProgressBar(progress.percent)
    }
}
