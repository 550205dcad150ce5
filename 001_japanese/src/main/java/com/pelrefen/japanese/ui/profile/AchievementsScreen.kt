/*
 * Every achievement, grouped by category, from AchievementService: unlocked ones in their own
 * colour with the unlock date, locked ones greyed out with what it takes to earn them.
 */
package com.pelrefen.japanese.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.model.UserAchievement
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Loads every achievement, counts the unlocked ones for the title, and groups them by category. It
 * then emits one header item per category followed by that category's rows. Back navigation pops
 * the back stack.
 */
@Composable
fun AchievementsScreen(navController: NavController) {
    // The remember call has no keys, so the list is fetched once when the screen enters
    // composition. An achievement unlocked while the screen stays open only shows up after the
    // screen is entered again.
    val achievements = remember { AppContainer.instance.achievementService.getAllAchievements() }
    // This count feeds the "unlocked/total" title. For example, 3 unlocked out of 20 entries gives
    // "成就 3/20".
    val unlocked = achievements.count { it.isUnlocked }
    // groupBy keeps categories in the order they first appear in the service's list. Within a
    // category, it keeps the service's order of achievements, so that order decides the on-screen
    // order.
    val groups = achievements.groupBy { it.type.category }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("成就 $unlocked/${achievements.size}", style = AppFont.heading) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // This icon is the only visible label for going back, which is why it
                        // needs a content description.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(AppSpacing.base),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        ) {
            // LazyColumn keys must be unique across the whole list. Headers use category.name and
            // rows use type.id, so no category name may equal any achievement id.
            groups.forEach { (category, list) ->
                item(key = category.name) {
                    Text(category.displayName, style = AppFont.titleMedium, modifier = Modifier.padding(top = AppSpacing.sm))
                }
                // Keying rows by type.id lets Compose keep each row's state tied to its
                // achievement if the list order changes.
                items(list, key = { it.type.id }) { AchievementRow(it) }
            }
        }
    }
}

@Composable
private fun AchievementRow(achievement: UserAchievement) {
    // A single colour drives the circle, the icon and the title. Unlocked rows use the
    // achievement's own colour converted through Color(...), and locked rows use the placeholder
    // grey.
    val color = if (achievement.isUnlocked) Color(achievement.type.color) else AppColors.textPlaceholder
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.md)) {
        // The 36dp circle is the same colour at 20% alpha, so the 20dp icon stands out against a
        // faint tint of itself.
        Box(Modifier.size(36.dp).background(color.copy(alpha = 0.2f), CircleShape), contentAlignment = Alignment.Center) {
            // The icon is decorative because the achievement name sits right beside it.
            Icon(if (achievement.isUnlocked) Icons.Filled.EmojiEvents else Icons.Filled.Lock, contentDescription = null,
                tint = color, modifier = Modifier.size(20.dp))
        }
        // weight(1f) gives the text column all leftover width, which pushes the date to the
        // trailing edge.
        Column(Modifier.weight(1f)) {
            // The name is drawn in the achievement colour only once unlocked. Locked names fall
            // back to the secondary text colour.
            Text(achievement.type.displayName, style = AppFont.body, color = if (achievement.isUnlocked) color else AppColors.textSecondary)
            Text(achievement.type.description, style = AppFont.caption, color = AppColors.textSecondary)
        }
        // A null unlockedAt means nothing is shown. A new SimpleDateFormat is built for each row
        // drawn and uses the device's default locale and time zone.
        achievement.unlockedAt?.let {
            Text(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(it), style = AppFont.small, color = AppColors.textSecondary)
        }
    }
}
