/*
 * Fetches grammar point rows for ids via an injected suspend lookup; default() backs it with the
 * app database.
 */
package com.pelrefen.japanese.ui.roster

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.GrammarPointEntity
import com.pelrefen.japanese.data.repository.GrammarRepository

/** 把 ids 拉回对应的 [GrammarPointEntity] 行 */
class GrammarRosterLoader(
    private val pointsByIds: suspend (List<Long>) -> List<GrammarPointEntity>,
) {
    /**
     * Duplicates are dropped first, keeping first-seen order: [4, 4, 7] is looked up as [4, 7].
     */
    suspend fun load(ids: List<Long>): List<GrammarPointEntity> = pointsByIds(ids.distinct())

    companion object {
        fun default(): GrammarRosterLoader = GrammarRosterLoader { ids ->
            GrammarRepository(AppContainer.instance.database).points(ids)
        }
    }
}
