/*
 * The plaza: a grid of check-in cards from PlazaViewModel. Tapping a card opens its author's
 * public profile; a long press opens a dialog to report the post or block its author. Signed-out
 * users see a prompt, failures a retry button, and one-shot results come as toasts.
 */
package com.pelrefen.japanese.ui.social

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.platform.AppToast
import com.pelrefen.japanese.platform.loadRemoteImageBitmap
import com.pelrefen.japanese.ui.components.AvatarImage
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import androidx.compose.foundation.lazy.grid.LazyGridItemScope

/**
 * Shows plaza posts from the view model as a grid, or a single status message when there are none
 * to show. `menuFor` holds the post whose long-press dialog is open, and null means no dialog.
 */
@Composable
fun PlazaScreen(
    navController: NavController,
    viewModel: PlazaViewModel = viewModel { PlazaViewModel() },
) {
    val uiState by viewModel.uiState.collectAsState()
    var menuFor by remember { mutableStateOf<PlazaPostUiItem?>(null) }

    // Keyed on the message text, so the effect runs again only when that value changes. After
    // showing the toast it tells the view model the message was used.
    LaunchedEffect(uiState.toastMessage) {
        uiState.toastMessage?.let {
            AppToast.show(it)
            viewModel.consumeToast()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("打卡广场", style = AppFont.heading) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { padding ->
        val posts = uiState.posts
        // Order matters: a loading or error state covers the screen only while there are no posts
        // yet. With posts already present, both fall through to the grid. Login is checked before
        // the error, so a signed-out user sees the login prompt even when an error is also set.
        when {
            uiState.isLoading && posts.isEmpty() -> Column(Modifier.padding(padding).padding(AppSpacing.base)) {
                CircularProgressIndicator(color = AppColors.primary)
            }
            uiState.requiresLogin -> Column(Modifier.padding(padding).padding(AppSpacing.base)) {
                Text("请先登录后查看广场", style = AppFont.body, color = AppColors.textSecondary)
            }
            // The retry button uses a function object that calls `loadPosts` again.
            uiState.errorMessage != null && posts.isEmpty() -> Column(Modifier.padding(padding).padding(AppSpacing.base)) {
                Text(uiState.errorMessage ?: "", style = AppFont.body, color = AppColors.textSecondary)
                TextButton(onClick = PlazaLoadPostsAction(viewModel)) { Text("重试") }
            }
            // Reached only when nothing is loading, login is not required and there is no error.
            posts.isEmpty() -> Column(Modifier.padding(padding).padding(AppSpacing.base)) {
                Text("还没有人打卡", style = AppFont.body, color = AppColors.textSecondary)
            }
            else -> {
                // Built on each recomposition around the current `posts`. A tap goes to the
                // author's public profile, and a long press stores the post to open the dialog.
                val itemContent = PlazaGridItemContent(
                    items = posts,
                    onClick = { post -> navController.navigate(Screen.PublicProfile.createRoute(post.userId)) },
                    onLongClick = { post -> menuFor = post },
                )
                // Columns are adaptive, each at least 200dp wide, so an available width below
                // 400dp gives a single column.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(200.dp),
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentPadding = PaddingValues(AppSpacing.base),
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
                ) {
                    // Keys come from each post's `id` by index, so ids must be unique within
                    // `posts`, because the grid rejects duplicate keys.
                    items(
                        count = posts.size,
                        key = PlazaGridKeyLookup({ (it as PlazaPostUiItem).id }, posts),
                    ) { index -> itemContent(this, index) }
                }
            }
        }
    }

    // The dialog exists only while `menuFor` is set. The reason text is remembered per post id, so
    // opening the dialog for another post starts empty.
    menuFor?.let { post ->
        var reason by remember(post.id) { mutableStateOf("") }
        // Every action, whether dismiss, report, block or cancel, closes the dialog by clearing
        // `menuFor`.
        AlertDialog(
            onDismissRequest = { menuFor = null },
            title = { Text("举报或屏蔽") },
            text = {
                OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it },
                    label = { Text("举报原因") },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.reportPost(post, reason)
                        menuFor = null
                    },
                    enabled = reason.isNotBlank(),
                ) { Text("举报") }
            },
            dismissButton = {
                Row {
                    // Blocking is offered only for other users' posts, while reporting is
                    // available for all posts.
                    if (!post.isOwnPost) {
                        TextButton(onClick = {
                            viewModel.blockUser(post)
                            menuFor = null
                        }) { Text("屏蔽该用户") }
                    }
                    TextButton(onClick = { menuFor = null }) { Text("取消") }
                }
            },
        )
    }
}

/**
 * One check-in card: the shared image (loaded by URL) when there is one, the author's avatar and
 * name, and that day's words and streak.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PlazaCard(post: PlazaPostUiItem, onClick: () -> Unit, onLongClick: () -> Unit) {
    // Keyed on the URL, so a card reused for another image drops the old bitmap at once.
    val image = remember(post.imageUrl) { mutableStateOf<ImageBitmap?>(null) }
    // A null or blank URL, or a failed load, leaves the image null, and the card then shows text
    // only.
    LaunchedEffect(post.imageUrl) {
        image.value = post.imageUrl?.takeIf { it.isNotBlank() }?.let { runCatching { loadRemoteImageBitmap(it) }.getOrNull() }
    }
    // `combinedClickable` carries both the tap and the long press on the whole card.
    Card(Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick)) {
        Column {
            image.value?.let {
                // Cropped to fill a square the width of the card.
                Image(it, contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f))
            }
            Column(Modifier.padding(AppSpacing.md), verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                    AvatarImage(name = post.displayName, avatarUrl = post.avatarUrl, localFilePath = null, localVersion = 0L, size = 28.dp)
                    Text(post.displayName, style = AppFont.bodyMediumBold)
                }
                Text("学了 ${post.wordsLearned} 词 · 连续 ${post.streak} 天", style = AppFont.body)
                Text(post.date, style = AppFont.caption, color = AppColors.textSecondary)
            }
        }
    }
}

/**
 * Composable grid item body that finds the post at an index, draws it with PlazaCard and binds
 * both gestures to that post.
 */
// Renders the post at a grid index as a card wired to the click handlers.
private class PlazaGridItemContent(
    private val items: List<PlazaPostUiItem>,
    private val onClick: (PlazaPostUiItem) -> Unit,
    private val onLongClick: (PlazaPostUiItem) -> Unit
) {
    /**
     * Called from the grid's item lambda with that item's scope and index. The post is looked up
     * by index in the list captured at construction.
     */
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // Read once so both lambdas report the same post instance.
        val post = items[index]
        // Each lambda passes the post it was built for, not a fresh lookup at click time.
        PlazaCard(
            post = post,
            onClick = { onClick(post) },
            onLongClick = { onLongClick(post) }
        )
    }
}

/**
 * Function object that asks PlazaViewModel to load posts each time it is invoked.
 */
private class PlazaLoadPostsAction(private val viewModel: PlazaViewModel) : () -> Unit {
    /**
     * Each call starts another load of the posts.
     */
    override fun invoke() {
        viewModel.loadPosts()
    }
}

/**
 * Adapts an item-based key function to the index-based key lookup a lazy grid asks for.
 */
// Resolves the key of the item at a grid index.
private class PlazaGridKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<PlazaPostUiItem>
) : (Int) -> Any {
    /**
     * Looks up the post at the index and returns whatever key function was given, here the post's
     * `id`.
     */
    override fun invoke(index: Int): Any {
        return key(items[index] as Any?)
    }
}
