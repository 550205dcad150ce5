/*
 * The listening hub (route "listen"): a tab row over the shadowing library and the reading
 * bookshelf, showing only the modules that AppSurfaceRepository has enabled (both when neither
 * is). BrowseStateBox draws the shared loading, empty and failed states of the browse screens.
 */
package com.pelrefen.japanese.ui.listen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.pelrefen.japanese.data.listen.AppSurfaceRepository
import com.pelrefen.japanese.data.listen.Surface
import com.pelrefen.japanese.ui.exam.ExamScaffold
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * Shows a "听力" scaffold whose back action pops the nav stack, with an optional tab row over
 * whichever browse screen the selected tab label names.
 */
@Composable
fun ListenScreen(navController: NavController) {
    // Remembered with no keys, so both module flags are read once when the screen enters
    // composition and later changes go unseen until it is recreated. For example, shadow=true and
    // library=false gives ["跟读"], while both false gives ["跟读", "共读"], so the list is never empty.
    val tabs = remember {
        val shadow = AppSurfaceRepository.isEnabled(Surface.ModuleShadow)
        val library = AppSurfaceRepository.isEnabled(Surface.ModuleLibrary)
        buildList {
            if (shadow || !library) add("跟读")
            if (library || !shadow) add("共读")
        }
    }
    // The selected tab index is saveable, so it survives recreation. It indexes into tabs, which
    // may be shorter by then.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    ExamScaffold(title = "听力", onBack = { navController.popBackStack() }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // With a single module there is nothing to switch between, so the tab row is left out.
            if (tabs.size > 1) {
                TabRow(selectedTabIndex = selected) {
                    tabs.forEachIndexed { i, label ->
                        Tab(selected = selected == i, onClick = { selected = i }, text = { Text(label) })
                    }
                }
            }
            // getOrElse guards a saved index that no longer fits: index 1 saved while only one tab
            // exists falls back to tabs.first(). Any label other than "跟读" draws the bookshelf.
            when (tabs.getOrElse(selected) { tabs.first() }) {
                "跟读" -> ShadowLibraryScreen(navController)
                else -> BookshelfScreen(navController)
            }
        }
    }
}

/** Loading spinner, or the message of an empty or failed load with a retry button. */
@Composable
internal fun BrowseStateBox(state: BrowseState, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // Fills the space it is given and centres the single state view inside it.
    Box(modifier.fillMaxSize().padding(AppSpacing.xl), contentAlignment = Alignment.Center) {
        when (state) {
            // Idle is drawn the same as Loading, so a screen that has not started loading yet
            // still shows the spinner.
            BrowseState.Idle, BrowseState.Loading -> CircularProgressIndicator(color = AppColors.primary)
            is BrowseState.Empty -> Text(state.message, style = AppFont.body, color = MaterialTheme.colorScheme.onSurfaceVariant)
            is BrowseState.Failed -> Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            ) {
                // For a failed load, the message sits above the retry button.
                Text(state.message, style = AppFont.body, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The retry button only calls onRetry; reloading is up to the caller.
                TextButton(onClick = onRetry) { Text("重试") }
            }
            // Ready draws nothing here, because callers show their own content instead of this box
            // in that state.
            BrowseState.Ready -> Unit
        }
    }
}
