/*
 * Renders the scene-phrase home screen as a scrolling column under a top bar whose back icon
 * navigates up. Two remembered states, a cap read from KeyValueStore with default 5 and the
 * expanded-category set, are loaded on first composition and handed to the chip and card helpers,
 * so both helpers see the same values. The view model supplies the due list, the error text, the
 * categories and refresh; the due button and the category cards both navigate through the
 * NavController.
 */
package com.pelrefen.japanese.ui.scenephrase

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.pelrefen.japanese.domain.model.ScenePhraseLevelFilter
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.ui.navigation.Screen
import org.koin.compose.koinInject

/**
 * Scene phrase home: level filter chips, the due-practice entry, the error message
 * with retry, the category cards and the content attribution at the bottom.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScenePhraseHomeScreen(vm: ScenePhraseViewModel, nav: NavController,
    prefs: KeyValueStore = koinInject()) {
    // Read from prefs only when first remembered; later changes reach the screen only through this
    // state, which chipClick also receives.
    val capDelegate = remember { mutableStateOf(prefs.getInt(KEY_CAP, 5)) }
    val expandedDelegate = remember { mutableStateOf(prefs.scenePhraseExpandedCategories()) }
    Scaffold(topBar = { TopAppBar(title = { Text("Scene Phrase / 场景会话") }, navigationIcon = { IconButton(onClick = { nav.navigateUp() }) { Icon(HeuIcons.ArrowBack, contentDescription = "back") } }) }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("看中文，想一句日语。练习不计入单词目标。", style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for (level in ScenePhraseLevelFilter.available) {
                    // No separate selection is stored: it is recomputed from the cap state on each
                    // recomposition, so the chip highlight follows that value.
                    val isSelected = selectedLevel(capDelegate) == level
                    FilterChip(selected = isSelected, onClick = { chipClick(level, prefs, capDelegate) },
                        label = { chipLabel(level) })
                }
            }
            // Hidden while nothing is due; when shown it opens practice with the "due" route
            // argument.
            if (vm.due.isNotEmpty()) Button(onClick = { nav.navigate(Screen.ScenePhrasePractice.createRoute("due")) }) {
                dueButton(vm, this)
            }
            // The message and its retry button appear together only while error is non-null; retry
            // calls vm.refresh.
            vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error); TextButton(onClick = vm::refresh) { Text("重试") } }
            // forEach below draws nothing for an empty list, so this text is the only content
            // shown.
            if (vm.categories.isEmpty()) Text("暂无内容")
            vm.categories.forEach { c ->
                OutlinedCard(Modifier.fillMaxWidth()) {
                    // Every card shares the same cap and expanded states, nav and vm.
                    categoryCard(c, expandedDelegate, capDelegate, nav, vm, this)
                }
            }
            // Content attribution, fixed at the bottom of the home screen
            Text("内容来自 NHK WORLD-JAPAN「简明日语」、国际交流基金「いろどり」及 Wikivoyage contributors（Japanese phrasebook，CC BY-SA 4.0）：https://en.wikivoyage.org/wiki/Japanese_phrasebook。中文译文待人工复核。",
                style = MaterialTheme.typography.bodySmall)
        }
    }
}
