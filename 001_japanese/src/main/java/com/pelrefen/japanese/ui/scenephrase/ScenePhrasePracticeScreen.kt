/*
 * Runs one scene-phrase practice session from a ScenePhraseViewModel, showing the card at vm.index
 * in vm.queue as a Chinese prompt and then, once vm.revealed is set, its Japanese answer, reading,
 * romaji, playback buttons and one button per rating. Control moves from the prompt through
 * vm.reveal to vm.rate, which also clears the typed text. When no card sits at vm.index, a summary
 * counts vm.ratings by rating and can start vm.retryMissed. An input mode, persisted in the
 * "settings" store, lets the learner type Japanese that ScenePhraseAnswer.matches checks after
 * reveal.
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.pelrefen.japanese.domain.model.ScenePhraseAnswer
import com.pelrefen.japanese.domain.model.ScenePhraseRating
import com.pelrefen.japanese.ui.grammar.GrammarSentence
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrefen.japanese.platform.LocalPlatformContext

@Composable
fun ScenePhrasePracticeScreen(
    nav: NavController,
    lessonId: String,
    vm: ScenePhraseViewModel = rememberScenePhraseViewModel(nav, lessonId),
) {
    val prefs = LocalPlatformContext.current.prefs("settings")
    // getOrNull yields null both for an empty queue and once index passes the last card, and the
    // branch below tells these apart by checking queue emptiness.
    val card = vm.queue.getOrNull(vm.index)
    // Keyed on the card id, so the typed text starts empty whenever a different card comes up.
    val inputText = remember(card?.id) { mutableStateOf("") }
    // 日文判分默认开启，开关状态记在 prefs 里。
    val inputMode = remember { mutableStateOf(prefs.getBoolean("scene_phrase_input_mode", true)) }

    Scaffold(
        topBar = {
            @OptIn(ExperimentalMaterial3Api::class)
            TopAppBar(title = { Text(vm.title) }, navigationIcon = { scenePhraseNavBar(nav) })
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The error is shown above both branches and never hides the card or the summary.
            vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (card == null) {
                if (vm.queue.isEmpty()) {
                    Text("暂无可练习的短句")
                } else {
                    Text("这一轮练完了", style = MaterialTheme.typography.headlineSmall)
                    // Every rating gets a line, even with zero uses; for example, ratings holding
                    // two of one rating and one of another print 2, 1 and 0 for a third.
                    ScenePhraseRating.entries.forEach { rating ->
                        Text("${rating.label}：${vm.ratings.values.count { it == rating }}")
                    }
                    Text("每句第一次的自评已记下。重复练习只练不记。")
                    if (vm.missed.isNotEmpty()) {
                        // Remembering the method reference keyed on vm keeps one onClick instance
                        // across recompositions.
                        Button(onClick = remember(vm) { ScenePhraseRetryMissedAction(vm) }) {
                            Text("重练没想出来的 ${vm.missed.size} 句")
                        }
                    }
                }
                // The remember block returns the inner lambda, so the button's handler is the one
                // that pops the back stack.
                Button(onClick = remember(nav) { { nav.popBackStack() } }) { Text("返回") }
            } else {
                // Shown 1-based, so index 0 of a five-card queue reads "1 / 5".
                Text("${vm.index + 1} / ${vm.queue.size}")
                // The queue is non-empty here because a card exists, so the division is defined;
                // with five cards the bar goes 0, 0.2 and on to 0.8, never full while a card
                // shows.
                LinearProgressIndicator(
                    progress = remember<() -> Float>(vm) { { vm.index.toFloat() / vm.queue.size } },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The intro appears only on the first card.
                if (vm.index == 0 && vm.intro.isNotBlank()) Text(vm.intro)
                card.context?.let { ctx ->
                    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(ctx.speaker, style = MaterialTheme.typography.labelLarge)
                            Text(ctx.ja)
                            Text(ctx.zh, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
                // Only kind "pattern" gets the substitution prompt; any other value gets the plain
                // one.
                Text(if (card.kind == "pattern") "替换练习 · 用日语怎么说" else "你想说")
                Text(card.zh, style = MaterialTheme.typography.headlineSmall)
                if (card.words.isNotEmpty()) Text("用这些词：" + card.words.joinToString("、"))
                if (!vm.revealed) {
                    Row {
                        Text("输入日文判分", modifier = Modifier.weight(1f))
                        Switch(
                            checked = inputMode.value,
                            onCheckedChange = {
                                inputMode.value = it
                                prefs.edit().putBoolean("scene_phrase_input_mode", it).apply()
                            },
                        )
                    }
                    // Turning the switch off hides the field but keeps whatever was typed in
                    // inputText.
                    if (inputMode.value) {
                        OutlinedTextField(
                            value = inputText.value,
                            onValueChange = { inputText.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("日文") },
                        )
                    }
                    // Both labels call the same reveal; grading happens only when the revealed
                    // branch renders.
                    Button(onClick = remember(vm) { ScenePhraseRevealAction(vm) }, modifier = Modifier.fillMaxWidth()) {
                        Text(if (inputMode.value) "提交" else "显示答案")
                    }
                } else {
                    // The switch is hidden once revealed, so the mode used for grading is the one
                    // chosen before submitting.
                    if (inputMode.value) {
                        Text(
                            if (ScenePhraseAnswer.matches(inputText.value, card)) "答对了"
                            else "对照答案，再评一下自己是否想出来了",
                        )
                    }
                    GrammarSentence(card.ja, card.reading, showRuby = true, size = 24)
                    Text(card.romaji, style = MaterialTheme.typography.bodyMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // play() uses its default speed, while the slow button passes 0.75f.
                        OutlinedButton(onClick = remember(vm) { { vm.play() } }) { Text("播放") }
                        OutlinedButton(onClick = remember(vm) { { vm.play(0.75f) } }) { Text("慢速") }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each rating gets an equal-width button through weight(1f).
                        ScenePhraseRating.entries.forEach { rating ->
                            Button(
                                onClick = remember(vm, inputText, rating) {
                                    {
                                        // Rating runs first and the typed text is cleared
                                        // afterwards, and the buttons are disabled while vm.saving
                                        // is true, so a rating cannot be sent twice during a save.
                                        vm.rate(rating)
                                        inputText.value = ""
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                enabled = !vm.saving,
                            ) { Text(rating.label) }
                        }
                    }
                }
            }
        }
    }
}

/** The practice view model of this back-stack entry, started on [lessonId] and stopped on leaving. */
@Composable
internal fun rememberScenePhraseViewModel(
    @Suppress("UNUSED_PARAMETER") nav: NavController,
    lessonId: String,
): ScenePhraseViewModel {
    val vm: ScenePhraseViewModel = viewModel { createScenePhraseViewModel(this) }
    LaunchedEffect(vm, lessonId) { vm.start(lessonId) }
    DisposableEffect(vm) { ScenePhraseStopEffect(vm) }
    return vm
}
