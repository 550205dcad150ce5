/*
 * Bundles one intervention record with its target word and an optional confusable word, as the
 * data for a single intervention card.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.data.db.entity.ErrorIntervention
import com.pelrefen.japanese.domain.model.ErrorType
import com.pelrefen.japanese.domain.model.WordDetail

/**
 * 干预模式题卡的数据载体：一条干预记录 + 它涉及的目标词与（可选的）易混词。
 */
data class InterventionCardData(
    val intervention: ErrorIntervention,
    val target: WordDetail,
    val confusable: WordDetail?,
) {
    /**
     * Recomputed from the intervention's raw value on every read, and it can be null, so callers
     * must handle a missing type.
     */
    val errorType: ErrorType?
        get() = ErrorType.fromRaw(intervention.errorType)
}
