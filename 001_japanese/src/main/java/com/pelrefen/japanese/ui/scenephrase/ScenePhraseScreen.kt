/*
 * Shows the scene-phrase home screen: it gets the view model from a factory, reads a level cap
 * from the "settings" preferences, refreshes the model when the screen enters composition, and
 * passes the cap, expanded-item set and scaffold padding to the content under a top bar.
 */
package com.pelrefen.japanese.ui.scenephrase

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.pelrefen.japanese.domain.model.ScenePhraseLevelFilter
import com.pelrefen.japanese.platform.LocalPlatformContext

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
    var levelCap by remember {
        // An unparsable target such as "NX" also falls back to 5.
        val target = prefs.getString("jlpt_target", "N5")?.removePrefix("N")?.toIntOrNull() ?: 5
        mutableStateOf(prefs.getInt("scene_phrase_level_cap", ScenePhraseLevelFilter.defaultCap(target)))
    }
    var expandedIds by remember { mutableStateOf(setOf<Any>()) }

    // Unit key: runs once per entry into composition, calling refresh then entered.
    LaunchedEffect(Unit) {
        vm.refresh()
        vm.entered()
    }

    Scaffold(
        topBar = { ScenePhraseTopBar(nav) },
    ) { padding ->
        ScenePhraseContent(vm, nav, prefs, levelCap, expandedIds, padding)
    }
}
