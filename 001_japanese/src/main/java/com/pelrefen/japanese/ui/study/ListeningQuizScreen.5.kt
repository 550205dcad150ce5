/*
 * Draws parts of the listening quiz screen in Jetpack Compose: a block showing an example sentence
 * over its Chinese translation, and a top app bar. The bar passes the caller's MutableState and
 * MutableIntState holders on to its actions slot instead of their current values, so any reads or
 * writes there use the same state as the caller.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.pelrefen.japanese.data.db.entity.WordExample
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.ui.components.FuriganaSentence
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

// Example sentence with furigana, followed by its Chinese translation.
@Composable
private fun ExampleSentence(example: WordExample) {
    // Top arrangement with start alignment stacks the sentence above the translation, left-aligned
    // inside md padding.
    Column(
        modifier            = Modifier.padding(AppSpacing.md),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The kana reading is passed next to the Japanese text, for the furigana.
        FuriganaSentence(sentence = example.sentenceJa, reading = example.sentenceKana, fontSize = 16)
        Text(text = example.sentenceZh, style = AppFont.body, color = AppColors.primary)
    }
}

/**
 * Material3 marks TopAppBar as experimental, so the opt-in is needed for this to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ListeningQuizTopBar(
    navController: NavController,
    wordDetails:   MutableState<List<WordDetail>>,
    currentIndex:  MutableIntState,
) {
    // Only the navigation icon gets the NavController; the actions get the word list and index
    // holders.
    TopAppBar(
        title = { Text(Strings.title, style = AppFont.title2) },
        navigationIcon = { ListeningQuizNavigationIcon(navController) },
        actions = { ListeningQuizActions(wordDetails, currentIndex) },
    )
}
