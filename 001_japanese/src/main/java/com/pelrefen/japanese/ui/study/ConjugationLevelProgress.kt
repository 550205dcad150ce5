/*
 * Per-level learning progress of the verbs that the conjugation drill uses, for the level picker.
 * A verb counts as in progress once it has a progress row whose status is not "new", and as
 * mastered when that status is "mastered" or "expert".
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word

/** Learning progress of one level's conjugation verbs. */
data class LevelLearningProgress(
    val mastered: Int,
    val total: Int,
    val inProgress: Int,
    val hasStarted: Boolean,
)

/** The verbs of a level that the conjugation drill draws from. */
internal val conjugationWords: suspend (String) -> List<Word> = { level ->
    AppContainer.instance.wordRepository.getVerbsByLevel(level)
}

/** Loads the verb progress of every JLPT level, keyed by level code. */
internal suspend fun loadAllLevelLearningProgress(
    words: suspend (String) -> List<Word>,
): Map<String, LevelLearningProgress> {
    val repo = AppContainer.instance.wordRepository
    return listOf("N5", "N4", "N3", "N2", "N1").associateWith { level ->
        val verbIds = words(level).map { it.id }.toSet()
        val rows = runCatching { repo.getProgressByLevel(level) }.getOrDefault(emptyList())
            .filter { it.wordId in verbIds }
        val started = rows.count { it.status != "new" }
        val mastered = rows.count { it.status == "mastered" || it.status == "expert" }
        LevelLearningProgress(
            mastered = mastered,
            total = verbIds.size,
            inProgress = started,
            hasStarted = started > 0,
        )
    }
}
