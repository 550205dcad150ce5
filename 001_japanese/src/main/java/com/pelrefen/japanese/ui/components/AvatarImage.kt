/*
 * Shows a circular avatar with a bitmap loaded off the main thread, or the first character of the
 * name while no bitmap is loaded or none can be loaded. The composable keeps the bitmap in state
 * keyed by path, URL and version. A launched effect with the same keys fills that state from the
 * loader, which tries the local file before the remote URL.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

import com.pelrefen.japanese.platform.loadImageBitmap
import com.pelrefen.japanese.platform.loadRemoteImageBitmap
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AvatarImage(
    name: String,
    avatarUrl: String?,
    localFilePath: String?,
    localVersion: Long,
    size: Dp,
    modifier: Modifier = Modifier
) {
    // When any key changes, the state is recreated as null, so the letter shows until the new load
    // finishes; bumping localVersion makes a rewritten file at the same path be read again.
    val image = remember(localFilePath, avatarUrl, localVersion) { mutableStateOf<ImageBitmap?>(null) }
    // Matching remember's keys means a key change cancels the running load and writes its result
    // into the new state only.
    LaunchedEffect(localFilePath, avatarUrl, localVersion) {
        image.value = loadAvatarImage(localFilePath = localFilePath, avatarUrl = avatarUrl)
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(AppColors.primaryLight),
        contentAlignment = Alignment.Center
    ) {
        val loaded = image.value
        if (loaded != null) {
            Image(
                bitmap = loaded,
                contentDescription = "头像",
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop
            )
        } else {
            Text(
                text = name.firstOrNull()?.toString() ?: "?",
                style = AppFont.title.copy(color = AppColors.primary, fontSize = (size.value * 0.44f).sp)
            )
        }
    }
}

// Prefers an existing local file; otherwise loads the remote URL. Any failure yields null.
private suspend fun loadAvatarImage(localFilePath: String?, avatarUrl: String?): ImageBitmap? = withContext(Dispatchers.IO) {
    runCatching {
        val localFile = localFilePath?.let(::File)
        // A path to a missing file falls through to the URL instead of producing null.
        if (localFile != null && localFile.exists()) {
            loadImageBitmap(localFile)
        } else if (avatarUrl.isNullOrBlank()) {
            null
        } else {
            loadRemoteImageBitmap(avatarUrl, 6000)
        }
    }.getOrNull()
}
