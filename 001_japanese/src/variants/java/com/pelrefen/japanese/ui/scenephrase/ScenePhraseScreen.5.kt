/*
 * A Compose practice screen for one scene-phrase set, driven by a ScenePhraseViewModel that is
 * created per setId, loaded when setId changes and saved when the screen leaves composition. Each
 * pass shows the current card's context, lets the learner think or type an answer, reveals the
 * answer with alternatives, and then takes one of three ratings that advance the view model. The
 * output-mode switch lives in KeyValueStore under "scene_phrase_input" and in local state, and the
 * two are kept in step by onInputModeChanged. Typed text is local state that is reset for each
 * card and after each rating. When the set is complete, or no card is left, a finish view replaces
 * the practice layout and offers a redo of missed cards.
 */
package com.pelrefen.japanese.ui.scenephrase

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.pelrefen.japanese.domain.model.ScenePhraseContext
import com.pelrefen.japanese.domain.model.ScenePhraseRating
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.ui.theme.AppFont
import org.koin.compose.koinInject

@Composable
private fun ScenePhrasePracticeTitle(vm: ScenePhraseViewModel) {
    // ifBlank falls back to the fixed heading whenever vm.title is empty or only whitespace.
    Text(vm.title.ifBlank { "场景短句" })
}

@Composable
private fun ScenePhraseBackButton(nav: NavController) {
    // Popping the back stack removes the screen from composition, which runs the DisposableEffect
    // that saves the view model.
    IconButton(onClick = { nav.popBackStack() }) { ScenePhraseBackIcon() }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ScenePhrasePracticeTopBar(vm: ScenePhraseViewModel, nav: NavController) {
    TopAppBar(
        title = { ScenePhrasePracticeTitle(vm) },
        navigationIcon = { ScenePhraseBackButton(nav) }
    )
}

@Composable
private fun ColumnScope.ScenePhraseContextCard(context: ScenePhraseContext) {
    Column(Modifier.padding(16.dp)) {
        Text("${context.speaker}说", style = MaterialTheme.typography.labelMedium)
        Text(context.ja, style = AppFont.jpBody)
        Text(context.zh)
    }
}

/**
 * The local state is set first so the Switch recomposes at once. The stored key must match the one
 * read in ScenePhrasePracticeScreen, or the choice would not survive a new visit.
 */
private fun onInputModeChanged(prefs: KeyValueStore, inputMode: MutableState<Boolean>, checked: Boolean) {
    setInputModeValue(inputMode, checked)
    prefs.edit().putBoolean("scene_phrase_input", checked).apply()
}

private fun onInputChanged(input: MutableState<String>, text: String) { setInputValue(input, text) }

/**
 * Clearing here matters when rating leaves vm.current?.id unchanged. In that case the remember
 * keyed on the card id would not reset the field by itself.
 */
private fun onRate(vm: ScenePhraseViewModel, rating: ScenePhraseRating, input: MutableState<String>) {
    setInputValue(input, "")
    vm.rate(rating)
}

@Composable
private fun RowScope.ScenePhraseRatingLabel(rating: ScenePhraseRating) {
    Text(rating.label)
}

@Composable
private fun RowScope.ScenePhraseMissedLabel(vm: ScenePhraseViewModel) {
    // The count is read from vm.missed at composition time, so it tracks the view model's list.
    Text("再练没想出来的（${vm.missed.size} 句，只练不记）")
}

@Composable
private fun RowScope.ScenePhraseAnswerToggleLabel(inputMode: MutableState<Boolean>) {
    // The label changes with the input mode, but both variants call the same vm.reveal.
    Text(if (inputModeValue(inputMode)) "提交，看答案" else "想好了，看答案")
}

/**
 * These four helpers only read or write MutableState.value, and they give every state access in
 * this screen a single path.
 */
private fun inputModeValue(inputMode: MutableState<Boolean>): Boolean = inputMode.value

private fun setInputModeValue(inputMode: MutableState<Boolean>, value: Boolean) {
    inputMode.value = value
}

private fun inputValue(input: MutableState<String>): String = input.value

private fun setInputValue(input: MutableState<String>, value: String) {
    input.value = value
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScenePhrasePracticeScreen(nav: NavController, setId: Long) {
    // Including setId in the key gives each set its own ViewModel instance in the store, so
    // opening a different set never reuses another set's cards. The factory takes no arguments,
    // because the data arrives through load.
    val vm: ScenePhraseViewModel = viewModel(
        key = "scene-phrase-$setId",
        factory = viewModelFactory { initializer { ScenePhraseViewModel() } }
    )
    val prefs: KeyValueStore = koinInject()
    // The effect is keyed on setId, so it runs once per set rather than on every recomposition.
    LaunchedEffect(setId) { vm.load(setId) }
    // The effect is keyed on vm, so save runs when the screen is disposed or when a different view
    // model replaces this one.
    DisposableEffect(vm) { onDispose { vm.save() } }

    // The preference is read only on first composition. After that, the Switch handler updates
    // both the state and the store.
    val inputMode = remember {
        mutableStateOf(prefs.getBoolean("scene_phrase_input", false))
    }
    // Keying on the current card id discards typed text when the card changes. A null id occurs
    // when there is no current card.
    val input = remember(vm.current?.id) { mutableStateOf("") }

    Scaffold(
        topBar = {
            ScenePhrasePracticeTopBar(vm, nav)
        }
    ) { padding ->
        val card = vm.current
        Column(
            Modifier.padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Testing card == null here also smart-casts card to non-null for everything below.
            if (vm.isComplete || card == null) {
                Text("这一级全部记住了，下一级的句子已加入。回到这一级可以复习。")
                Button(onClick = { nav.popBackStack() }) { Text("返回考试设置") }
                if (vm.missed.isNotEmpty()) {
                    Button(onClick = { vm.redoMissed() }, modifier = Modifier.fillMaxWidth()) {
                        ScenePhraseMissedLabel(vm)
                    }
                }
                // Returning from the Scaffold content lambda stops any of the practice layout from
                // being emitted.
                return@Scaffold
            }

            // The fraction is progress over total, so 3 of 12 learned gives 0.25 on the bar.
            Text("合计熟了 ${vm.progress}/${vm.total} 句", style = MaterialTheme.typography.labelMedium)
            LinearProgressIndicator(
                progress = { vm.progress / vm.total.toFloat() },
                modifier = Modifier.fillMaxWidth()
            )

            OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                ScenePhraseContextCard(card.context)
            }

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("尝试输出", style = MaterialTheme.typography.labelMedium)
                Switch(
                    checked = inputModeValue(inputMode),
                    onCheckedChange = { checked ->
                        onInputModeChanged(prefs, inputMode, checked)
                    }
                )
            }

            // In input mode the field holds the per-card text. Otherwise only a prompt hint is
            // shown, and nothing is typed.
            if (inputModeValue(inputMode)) {
                OutlinedTextField(
                    value = inputValue(input),
                    onValueChange = { text ->
                        onInputChanged(input, text)
                    },
                    label = { Text("按考试的线索，用日语短句答（提交后看答案）") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                Text(
                    "构想一次场边关怀的场景，用日语说出来。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Before reveal, only this button shows, so a rating cannot be given without first
            // seeing the answer.
            if (!vm.revealed) {
                Button(onClick = { vm.reveal() }, modifier = Modifier.fillMaxWidth()) {
                    ScenePhraseAnswerToggleLabel(inputMode)
                }
                return@Scaffold
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(card.ja, style = AppFont.jpPhrase)
                Text(card.zh)
                Text(
                    "场景：${card.explanation}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Each alternative adds one line, and an empty list adds nothing.
                for (alternative in card.alternatives) {
                    Text(
                        "也可以说：${alternative.ja}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            Text(
                "（只练输出不会影响考试编排——考试仍按短句文库排期，这里练过的不算通过。）",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // The list fixes the left-to-right order of the rating buttons, and weight(1f)
                // gives the three buttons equal widths.
                for (rating in listOf(
                    ScenePhraseRating.FORGOT,
                    ScenePhraseRating.FAINT,
                    ScenePhraseRating.GOT_IT
                )) {
                    // onRate clears the typed text before calling vm.rate, so the next card starts
                    // with an empty field.
                    Button(
                        onClick = {
                            onRate(vm, rating, input)
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        ScenePhraseRatingLabel(rating)
                    }
                }
            }
        }
    }
}
