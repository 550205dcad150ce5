/*
 * Resolves today's plan into one Target and then routes to it. buildTarget reads the saved level,
 * gathers TodayPlan inputs, the plan and the queued items, and splits them into word and grammar
 * ids. navigate then maps each Target to a screen, with Grammar passing its data through shared
 * ExamNavState fields.
 */
package com.pelrefen.japanese.ui.study

import androidx.navigation.NavController
import androidx.navigation.NavOptionsBuilder
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.platform.AppLog
import com.pelrefen.japanese.service.SessionPlanner
import com.pelrefen.japanese.ui.exam.ExamNavState
import com.pelrefen.japanese.ui.home.TodayPlan
import com.pelrefen.japanese.ui.navigation.Screen

/**
 * 「开始今日学习」入口：解析今日计划，并导航到对应的学习页。
 */
object TodayPlanLauncher {
    /** 解析出的归属——点击瞬间落到哪个队列。 */
    sealed interface Target {
        /** 计划中有词汇 → 学词。 */
        data class Words(val wordIds: List<Long>) : Target

        /** 无词汇、有语法 → 语法学习。 */
        data class Grammar(val grammarIds: List<Long>, val level: String) : Target

        /** 词汇与语法皆空、源未耗尽 → 经典单源学习页。 */
        data class Fallback(val level: String) : Target

        /** 词汇与语法皆空、源已耗尽 → 回首页选择等级。 */
        data class PickLevel(val level: String) : Target
    }

    /** 读取计划输入 + 计划 + 提取队列 → 归属解析。 */
    suspend fun buildTarget(app: AppContainer = AppContainer.instance): Target {
        val prefs = app.prefs("settings")
        // A missing or null target level falls back to N5.
        val level = prefs.getString("jlpt_target", "N5") ?: "N5"
        val inputs = TodayPlan.readInputs(app, level, prefs)
        val plan = TodayPlan.plan(inputs, SessionPlanner.currentPreset(prefs), true, prefs)
        // A failure while building the queue is logged and treated as an empty list, so the result
        // drops through to PickLevel or Fallback.
        val items = runCatching {
            TodayPlan.plannedItems(app, plan, level, inputs.grammarAvailable, prefs)
        }.onFailure {
            AppLog.e("TodayPlan", "组今日计划队列失败", it)
        }.getOrDefault(emptyList())
        val (ids, grammarIds) = TodayPlan.handOff(items)
        // Order matters: words win over grammar even when both exist, and source exhaustion is
        // checked only once both lists are empty.
        return when {
            ids.isNotEmpty() -> Target.Words(ids)
            grammarIds.isNotEmpty() -> Target.Grammar(grammarIds, level)
            inputs.sourceExhausted -> Target.PickLevel(level)
            else -> Target.Fallback(level)
        }
    }

    /** 按归属导航；学习页都弹回到首页之上。 */
    fun navigate(navController: NavController, target: Target) {
        // Pops back to the existing Home entry while keeping Home itself on the stack.
        val popToHome: NavOptionsBuilder.() -> Unit = {
            popUpTo(Screen.Home.route) { inclusive = false }
        }
        when (target) {
            is Target.Words ->
                navController.navigate(Screen.StudyWords.createRoute(target.wordIds), popToHome)
            is Target.Grammar -> {
                // These are set before navigating because the GrammarStudy route carries no
                // arguments of its own.
                ExamNavState.grammarStudyMode = "study"
                ExamNavState.grammarStudyLevel = target.level
                ExamNavState.grammarPlannedIds = target.grammarIds
                navController.navigate(Screen.GrammarStudy.route, popToHome)
            }
            is Target.Fallback -> navController.navigate(
                Screen.Study.createRoute(target.level, StudyMode.CLASSIC.rawValue),
            ) { popUpTo(Screen.Home.route) { inclusive = false } }
            // 请求首页弹出等级选择；优先回到栈中已有的首页，没有才新开
            is Target.PickLevel -> {
                TodayPlan.requestLevelPicker()
                // popBackStack returns false when Home is not on the stack; only then is a new
                // Home opened, as single-top so it is not duplicated.
                if (!navController.popBackStack(Screen.Home.route, false)) {
                    navController.navigate(Screen.Home.route) { launchSingleTop = true }
                }
            }
        }
    }
}
