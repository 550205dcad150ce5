/*
 * A public profile, the user's own ("me") or another learner's: avatar, name, target level, the
 * three headline numbers, achievements and recent check-ins, all from PublicProfileViewModel. On
 * the own profile the name can be changed in place.
 */
package com.pelrefen.japanese.ui.social

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.EmojiEvents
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.ui.components.AvatarImage
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

@Composable
fun PublicProfileScreen(
    userId: String,
    navController: NavController,
    viewModel: PublicProfileViewModel = viewModel { PublicProfileViewModel() },
) {
    // collectAsState turns the view model's state flow into Compose state, so every new value
    // recomposes this screen, and all fields below are read from that latest snapshot.
    val uiState by viewModel.uiState.collectAsState()
    // Whether the rename dialog is open. It lives in the composition only, so it starts false
    // again if the screen leaves composition.
    var renaming by remember { mutableStateOf(false) }

    // Keyed on userId, the effect runs on first composition and again whenever another userId is
    // passed in, which cancels the previous run. The view model is therefore asked to load each
    // profile id the screen shows.
    LaunchedEffect(userId) { viewModel.loadProfile(userId) }

    // The title depends on isOwnProfile. Until a load sets it, the title shows whatever the state
    // starts with.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (uiState.isOwnProfile) "我的主页" else "个人主页", style = AppFont.heading) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(AppSpacing.base),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.base)) {
                    // Both the remote URL and the local file path with its version are handed
                    // over. AvatarImage decides which one to draw, so this screen does not choose
                    // between them.
                    AvatarImage(
                        name = uiState.displayName,
                        avatarUrl = uiState.avatarUrl,
                        localFilePath = uiState.localAvatarPath,
                        localVersion = uiState.localAvatarVersion,
                        size = 64.dp,
                    )
                    // weight(1f) gives the name column all the width left by the avatar, which
                    // pushes the rename button to the row's end.
                    Column(Modifier.weight(1f)) {
                        Text(uiState.displayName, style = AppFont.title2)
                        // The target-level line is left out entirely when jlptTarget is null.
                        uiState.jlptTarget?.let { Text("目标 $it", style = AppFont.caption, color = AppColors.textSecondary) }
                    }
                    if (uiState.isOwnProfile) {
                        // Disabled while a save is running, so a second rename cannot be started
                        // before the first finishes.
                        TextButton(onClick = { renaming = true }, enabled = !uiState.isSavingName) { Text("改名") }
                    }
                }
            }
            // The spinner is an extra list item under the header, not a replacement for the
            // content. The header and numbers still render from whatever state is current.
            if (uiState.isLoading) item { CircularProgressIndicator(color = AppColors.primary) }
            // An error adds a line but hides nothing. The rest of the profile stays visible below
            // it.
            uiState.errorMessage?.let { msg -> item { Text(msg, style = AppFont.body, color = AppColors.errorText) } }
            // The three numbers are always shown, including during loading, when they show the
            // state's current values.
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    ProfileNumber("已掌握", "${uiState.totalMastered}")
                    ProfileNumber("连续天数", "${uiState.studyStreak}")
                    ProfileNumber("学习分钟", "${uiState.totalStudyMinutes}")
                }
            }
            // A null achievements list drops the whole section, heading included. An empty list
            // still shows the heading with a count of 0 and no rows.
            uiState.achievements?.let { achievements ->
                item { Text("成就（${achievements.size}）", style = AppFont.titleMedium) }
                // The "a-" prefix keeps these keys apart from the check-in keys ("c-"), which
                // share this LazyColumn. LazyColumn needs every key to be unique, so achievement
                // ids must not repeat.
                items(achievements, key = { "a-" + it.id }) { a ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                        // parseHexColor accepts only six hex digits after an optional '#'. For
                        // example, "#1A2B3C" becomes an opaque color, while "#FFF" or "12345G"
                        // give null, and the primary color is used instead.
                        Icon(Icons.Filled.EmojiEvents, contentDescription = null, tint = parseHexColor(a.color) ?: AppColors.primary)
                        Text(a.name, style = AppFont.body)
                    }
                }
            }
            // The heading and rows appear only when there is at least one check-in.
            if (uiState.recentCheckins.isNotEmpty()) {
                item { Text("最近打卡", style = AppFont.titleMedium) }
                // Keyed by date, so two check-ins with the same date string would break the
                // uniqueness LazyColumn requires.
                items(uiState.recentCheckins, key = { "c-" + it.date }) { c ->
                    Card(Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(AppSpacing.md)) {
                            Text(c.date, style = AppFont.body, modifier = Modifier.weight(1f))
                            Text("${c.wordsLearned} 词 · 连续 ${c.streak} 天", style = AppFont.caption, color = AppColors.textSecondary)
                        }
                    }
                }
            }
        }
    }

    // The dialog sits outside the Scaffold and is drawn over the whole screen while renaming is
    // true.
    if (renaming) {
        // This remember sits inside the if-block, so it leaves composition when the dialog closes.
        // Each reopening therefore starts from the current displayName, not from text typed
        // earlier.
        var name by remember { mutableStateOf(uiState.displayName) }
        // Save is disabled only for a blank name; the text is passed on untrimmed. The dialog
        // closes at once, without waiting for updateDisplayName to finish. Progress and failure
        // then show through isSavingName and errorMessage.
        AlertDialog(
            onDismissRequest = { renaming = false },
            title = { Text("修改昵称") },
            text = { OutlinedTextField(name, { name = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.updateDisplayName(name)
                    renaming = false
                }, enabled = name.isNotBlank()) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { renaming = false }) { Text("取消") } },
        )
    }
}

/**
 * One headline number with its label below it, centred. The value arrives already formatted as a
 * String.
 */
@Composable
private fun ProfileNumber(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, style = AppFont.stat, color = AppColors.primary)
        Text(label, style = AppFont.caption, color = AppColors.textSecondary)
    }
}

/** "#RRGGBB" as sent by the server or built from a local achievement; anything else gives null. */
private fun parseHexColor(hex: String?): Color? =
    hex?.removePrefix("#")?.takeIf { it.length == 6 }?.toLongOrNull(16)?.let { Color(0xFF000000 or it) }
