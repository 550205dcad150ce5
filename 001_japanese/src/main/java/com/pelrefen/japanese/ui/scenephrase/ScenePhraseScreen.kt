/*
 * Shows the scene-phrase home screen: it gets the view model from a factory, reads a level cap
 * from the "settings" preferences, refreshes the model when the screen enters composition, and
 * passes the cap, expanded-item set and scaffold padding to the content under a top bar.
 */
package com.pelrefen.japanese.ui.scenephrase

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.lifecycle.viewmodel.CreationExtras
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.ui.theme.AppFont
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.pelrefen.japanese.domain.model.ScenePhraseCategory
import com.pelrefen.japanese.domain.model.ScenePhraseLevelFilter
import com.pelrefen.japanese.platform.LocalPlatformContext
import com.pelrefen.japanese.ui.navigation.Screen
import java.time.LocalDateTime

@Composable
fun ScenePhraseHomeScreen(
    nav: NavController,
    vm: ScenePhraseViewModel = viewModel(factory = viewModelFactory {
        // Runs only when the owner's store holds no such view model yet.
        initializer { createScenePhraseViewModel(this) }
    }),
) {
    val ctx = LocalPlatformContext.current
    val prefs = ctx.prefs("settings")
    // Without a stored cap, derive the default from the JLPT target level ("N5" -> 5).
    val levelCap = remember {
        // An unparsable target such as "NX" also falls back to 5.
        val target = prefs.getString("jlpt_target", "N5")?.removePrefix("N")?.toIntOrNull() ?: 5
        mutableStateOf(prefs.getInt("scene_phrase_level_cap", ScenePhraseLevelFilter.defaultCap(target)))
    }
    val expandedIds = remember { mutableStateOf(setOf<String>()) }

    // Unit key: runs once per entry into composition, calling refresh then entered.
    LaunchedEffect(Unit) {
        vm.refresh()
        vm.entered()
    }

    Scaffold(
        topBar = { scenePhraseHomeTopBar(nav) },
    ) { padding ->
        ScenePhraseContent(vm, nav, prefs, levelCap, expandedIds, padding)
    }
}

/*
 * Renders one expandable scene phrase category whose open state and level cap are MutableState
 * values owned by the caller, so a tap here recomposes the caller's whole list. When open, its
 * lessons come ordered through ScenePhraseLevelFilter, each row reads card progress from the view
 * model and tapping a row navigates to that lesson's practice route.
 */
// Content of one scene phrase category card: its title row, which toggles the category open
// or closed, and the lesson rows with their progress counts when it is open.
@Composable
private fun ColumnScope.CategoryCard(
    category: ScenePhraseCategory,
    expanded: MutableState<Set<String>>,
    levelCap: MutableState<Int>,
    nav: NavController,
    vm: ScenePhraseViewModel,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "${category.title} · ${category.cardCount} 句 ${if (category.id in expanded.value) "收起" else "展开"}",
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // A new Set is assigned rather than the old one changed, so the MutableState
                    // sees a new value and recomposes. For example, {"a"} becomes {"a", "b"} on a
                    // tap of "b" and returns to {"a"} on the next tap.
                    expanded.value = if (category.id in expanded.value) {
                        expanded.value - category.id
                    } else {
                        expanded.value + category.id
                    }
                }
                .padding(vertical = 8.dp),
            style = MaterialTheme.typography.titleMedium,
        )
        if (category.id in expanded.value) {
            // Which lessons appear and in what order under the current cap is decided by
            // ScenePhraseLevelFilter.ordered, not here.
            ScenePhraseLevelFilter.ordered(category.lessons, levelCap.value).forEach { lesson ->
                val scored = lesson.cards.mapNotNull { vm.progress[it.uid] }
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable { nav.navigate(Screen.ScenePhrasePractice.createRoute(lesson.id)) }
                        .padding(vertical = 10.dp),
                ) {
                    // The suffix is added only for lessons that isAbove reports as past the cap.
                    val priority =
                        if (ScenePhraseLevelFilter.isAbove(lesson, levelCap.value)) " · 偏难" else ""
                    Text("${lesson.title} · N${lesson.level}$priority")
                    // scored holds only cards with a progress entry, so cards without one count
                    // toward total but never toward learned or due; 10 cards with 4 scored and 3
                    // of them not "new" show "已练 3/10".
                    val learned = scored.count { it.status != "new" }
                    val total = lesson.cards.size
                    // The time is read during composition, so this count only changes when the
                    // card recomposes.
                    val steady = scored.count { it.isDue(LocalDateTime.now()) }
                    Text(
                        "已练 $learned/$total · 到期 $steady",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/*
 * Provides small Compose pieces for the scene-phrase home screen: a label showing how many
 * sentences are due, a top bar whose back icon comes from scenePhraseNavBar, and helpers that read
 * and write state holding a count and a set of expanded keys.
 */
// Label of the button that starts a review of the due sentences.
@Composable
private fun RowScope.scenePhraseReviewButton(vm: ScenePhraseViewModel) {
    // The number is vm.due.size at composition time, so an empty list shows zero.
    Text("复习到期的 ${vm.due.size} 句")
}

private fun MutableState<Int>.readCount(): Int = value

private fun MutableState<Int>.writeCount(v: Int) { value = v }

private fun MutableState<Set<String>>.readExpanded(): Set<String> = value

/**
 * Replaces the whole set because it is read-only, so writing a new value recomposes its readers.
 */
private fun MutableState<Set<String>>.writeExpanded(v: Set<String>) { value = v }

/**
 * The opt-in is required because Material3 marks TopAppBar as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun scenePhraseHomeTopBar(
    nav: NavController,
) {
    TopAppBar(
        title = { Text("场景例句", fontSize = AppFont.navTitle.fontSize) },
        navigationIcon = { scenePhraseNavBar(nav) },
    )
}

/** The view model of the home and practice screens; the extras carry nothing it needs. */
internal fun createScenePhraseViewModel(@Suppress("UNUSED_PARAMETER") extras: CreationExtras): ScenePhraseViewModel =
    ScenePhraseViewModel()

/** Back arrow of the scene-phrase top bars. */
@Composable
internal fun scenePhraseNavBar(nav: NavController) {
    IconButton(onClick = { nav.navigateUp() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}

/**
 * Body of the home screen: the level-cap chips (stored under scene_phrase_level_cap), the entry
 * to the due review, the error with retry, the category cards and the content attribution.
 */
@Composable
private fun ScenePhraseContent(
    vm: ScenePhraseViewModel,
    nav: NavController,
    prefs: KeyValueStore,
    levelCap: MutableState<Int>,
    expanded: MutableState<Set<String>>,
    padding: PaddingValues,
) {
    Column(
        Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("看中文，想一句日语。练习不计入单词目标。", style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            for (level in ScenePhraseLevelFilter.available) {
                FilterChip(
                    selected = levelCap.readCount() == level,
                    onClick = {
                        levelCap.writeCount(level)
                        prefs.edit().putInt("scene_phrase_level_cap", level).apply()
                    },
                    label = { Text("N$level") },
                )
            }
        }
        if (vm.due.isNotEmpty()) Button(onClick = { nav.navigate(Screen.ScenePhrasePractice.createRoute("due")) }) {
            scenePhraseReviewButton(vm)
        }
        vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error); TextButton(onClick = remember(vm) { ScenePhraseRefreshAction(vm) }) { Text("重试") } }
        if (vm.categories.isEmpty()) Text("暂无内容")
        vm.categories.forEach { c ->
            OutlinedCard(Modifier.fillMaxWidth()) {
                CategoryCard(c, expanded, levelCap, nav, vm)
            }
        }
        Text(
            "内容来自 NHK WORLD-JAPAN「简明日语」、国际交流基金「いろどり」及 Wikivoyage contributors（Japanese phrasebook，CC BY-SA 4.0）：https://en.wikivoyage.org/wiki/Japanese_phrasebook。中文译文待人工复核。",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
