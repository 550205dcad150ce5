/*
 * Turns the arguments of openPlanRoster into a function object that takes a PlanRosterKind.
 * Callers can then hand over one callable for a fixed plan.
 */
package com.pelrefen.japanese.ui.home

import androidx.compose.runtime.MutableState
import com.pelrefen.japanese.service.SessionPlan
import com.pelrefen.japanese.ui.roster.GrammarRosterSpec
import com.pelrefen.japanese.ui.roster.WordRosterSpec
import kotlinx.coroutines.CoroutineScope

private class OpenPlanRosterRef(
    private val scope: CoroutineScope,
    private val viewModel: HomeViewModel,
    private val plan: SessionPlan,
    private val rosterSpec: MutableState<WordRosterSpec>,
    private val grammarRoster: MutableState<GrammarRosterSpec>,
) : (PlanRosterKind) -> Unit {
    /**
     * Forwards the captured scope, view model, plan and both roster states unchanged, so only the
     * kind differs between calls.
     */
    override fun invoke(kind: PlanRosterKind) {
        openPlanRoster(scope, viewModel, plan, rosterSpec, grammarRoster, kind)
    }
}
