/*
 * Shows the words reviewed on one day, where the day arrives as a date string from the navigation
 * route. The string is parsed once into a LocalDate. That date drives both the title and a
 * repository lookup run inside a LaunchedEffect. The loading flag and the result list are held in
 * two remembered states, and the Scaffold body uses them to pick a spinner, an empty-state message
 * or a scrolling list, checked in that order. Tapping a word opens its detail screen.
 */
package com.pelrefen.japanese.ui.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.platform.LocalPlatformContext
import com.pelrefen.japanese.ui.components.WordCard
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * 每日浏览界面 — 显示指定日期复习过的所有单词。
 */
@Composable
fun DailyBrowseScreen(
    dateString: String,
    navController: NavController,
) {
    val context = LocalPlatformContext.current
    val app = AppContainer.instance

    // Both states live only in remember, so they survive recomposition but are rebuilt, and the
    // query is rerun, when the composable leaves and re-enters composition.
    val words = remember { mutableStateOf<List<Word>>(emptyList()) }
    // Starts true so the first frame shows the spinner instead of briefly flashing the empty-state
    // message before the query finishes.
    val isLoading = remember { mutableStateOf(true) }

    // Falls back to today when the date string cannot be parsed
    val date = remember(dateString) {
        // LocalDate.parse accepts only the ISO yyyy-MM-dd form. Because remember is keyed on
        // dateString, the parse reruns only when the route argument changes.
        runCatching { LocalDate.parse(dateString) }.getOrElse { LocalDate.now() }
    }
    // The pattern has no zero padding, so month 3, day 5 renders as "3月5日".
    val title = date.format(DateTimeFormatter.ofPattern("M月d日"))

    // Keyed on the same dateString as date, so a new argument restarts the load with the matching
    // parsed date and cancels any load still running for the old one.
    LaunchedEffect(dateString) {
        // Reset to true on each restart so a changed date shows the spinner rather than the
        // previous day's words.
        isLoading.value = true
        words.value = app.wordRepository.getWordsReviewedOnDate(date)
        isLoading.value = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("$title 学习记录", style = AppFont.heading) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { padding ->
        when {
            // Loading is tested before emptiness because words is empty both before a load and
            // after a load that finds nothing.
            isLoading.value -> {
                // The Scaffold padding is applied in every branch so the content starts below the
                // top app bar.
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            words.value.isEmpty() -> {
                Box(Modifier.fillMaxSize().padding(padding).background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            Icons.Filled.CalendarToday,
                            null,
                            modifier = Modifier.size(48.dp),
                            tint = AppColors.textPlaceholder,
                        )
                        Spacer(Modifier.height(AppSpacing.md))
                        Text(
                            "这天还没有学习记录",
                            style = AppFont.heading,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(AppSpacing.sm))
                        Text(
                            "完成学习后，这里会显示当天复习过的单词",
                            style = AppFont.caption,
                            color = AppColors.textPlaceholder,
                        )
                    }
                }
            }
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding).background(MaterialTheme.colorScheme.background),
                    contentPadding = PaddingValues(AppSpacing.base),
                ) {
                    // The count header is the first list item, so it scrolls away with the words.
                    item {
                        Text(
                            "共 ${words.value.size} 个单词",
                            color = AppColors.textPlaceholder,
                            style = AppFont.caption,
                        )
                        Spacer(Modifier.height(AppSpacing.sm))
                    }
                    // Word ids serve as stable item keys, and LazyColumn requires them to be
                    // unique within the list.
                    items(words.value, key = { it.id }) { word ->
                        WordCard(
                            word = word,
                            onClick = {
                                navController.navigate(Screen.WordDetail.createRoute(word.id))
                            },
                        )
                        // A spacer follows every card, including the last, on top of the list's
                        // content padding.
                        Spacer(Modifier.height(AppSpacing.sm))
                    }
                }
            }
        }
    }
}
