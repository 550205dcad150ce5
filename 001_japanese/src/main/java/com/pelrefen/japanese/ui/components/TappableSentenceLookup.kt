/*
 * Looks up a tapped word within its sentence and publishes the result through two Compose states
 * that the caller owns.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.runtime.MutableState

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.service.WordLookupResult

/** 查询被点击的词，写入查询结果并结束加载状态。 */
internal suspend fun lookupTappedWord(
    app: AppContainer,
    unit: FuriganaTapUnit,
    sentence: String,
    lookupResult: MutableState<WordLookupResult?>,
    isLoading: MutableState<Boolean>,
) {
    val result = app.wordLookupService.lookup(
        unit.text,
        sentence,
        unit.start,
    )
    // The result is set before loading is cleared.
    lookupResult.value = result
    isLoading.value = false
}
