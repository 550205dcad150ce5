/*
 * Chooses the grammar source: LocalGrammarSource over the app database when AppContainer is
 * initialized and coversLearner() passes, otherwise GrammarRepository. Local ratings reach the
 * day's stats through recordGrammarAnswerIfReady.
 */
package com.pelrefen.japanese.data.exam

import com.pelrefen.japanese.AppContainer

object GrammarSourceProvider {

    suspend fun default(): GrammarSource {
        if (!AppContainer.isInitialized) return GrammarRepository
        return LocalGrammarSource(AppContainer.instance.database, onAnswered = ::recordGrammarAnswerIfReady).takeIf { it.coversLearner() }
            ?: GrammarRepository
    }
}
