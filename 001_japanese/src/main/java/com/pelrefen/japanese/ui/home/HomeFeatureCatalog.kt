/*
 * Builds the home screen's practice entries as HomeFeature values and decides where each tap goes.
 * Every entry goes through entryFeature, which wraps the tap in the same steps: record the usage
 * key, then open the paywall or navigate. quickCandidates and practiceSections assemble the lists,
 * with some entries included only when remote switches from AppSurfaceRepository, the learning
 * mode or a stored setting allow them. The companion's pure pickers reorder these lists by the
 * usage scores passed in, giving the "常用" grid and the "最近常用" section. The catalog keeps no state
 * of its own, so each call reads the switches again.
 */
package com.pelrefen.japanese.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.*
import androidx.compose.material.icons.automirrored.outlined.*
import androidx.compose.material.icons.filled.*
import androidx.compose.material.icons.outlined.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.listen.AppSurfaceRepository
import com.pelrefen.japanese.data.listen.Surface
import com.pelrefen.japanese.domain.model.LearningMode
import com.pelrefen.japanese.domain.model.ProFeature
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.service.FeatureUsageStore
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppColors

/**
 * 首页练习入口目录：不持有状态，只把各功能组装成 [HomeFeature] 列表；
 * 点击时先记录用量，锁定则弹付费页，否则跳转。
 */
class HomeFeatureCatalog(
    private val level: String,
    private val mode: LearningMode,
    private val isPro: Boolean,
    private val grammarAvailable: Boolean,
    private val go: (String) -> Unit,
    private val onPaywall: () -> Unit,
    private val record: (String) -> Unit,
) {
    // 自己有语法数据（grammarAvailable），或者遥控开关 ModuleGrammar 打开 —— 任一就显示语法库入口。
    private val showsGrammarLibrary: Boolean
        get() = grammarAvailable || AppSurfaceRepository.isEnabled(Surface.ModuleGrammar)

    /** 功能条目：点击先记录用量，锁定时弹付费页，否则打开。 */
    private fun entryFeature(
        icon: ImageVector, label: String, color: Color, subtitle: String?, locked: Boolean,
        usageKey: String, open: () -> Unit,
    ): HomeFeature = HomeFeature(icon, label, color, subtitle, locked, usageKey, {
        // Usage is recorded before the lock check, so tapping a locked entry still counts under
        // its usage key even though only the paywall opens.
        record(usageKey)
        // The locked flag is fixed when the HomeFeature is built, so a change to isPro only shows
        // up after the list is built again.
        if (locked) onPaywall() else open()
    })

    /** 学习模式入口，用量 key 默认取标题。 */
    private fun modeFeature(
        icon: ImageVector, label: String, color: Color, subtitle: String?, mode: StudyMode, usageKey: String = label,
    ): HomeFeature = entryFeature(icon, label, color, subtitle, !mode.isAvailable(isPro), usageKey) {
        // The route combines the catalog's level with the mode's rawValue, and the lock is the
        // negation of mode.isAvailable(isPro).
        go(Screen.Study.createRoute(level, mode.rawValue))
    }

    /** 单个 Pro 功能入口。 */
    private fun gatedFeature(
        icon: ImageVector, label: String, color: Color, subtitle: String?,
        feature: ProFeature, route: String, usageKey: String = label,
    ): HomeFeature = entryFeature(icon, label, color, subtitle, !feature.isAvailable(isPro), usageKey) {
        // The route is computed by the caller when the entry is built, not when it is tapped. For
        // example, ConjugationDrill already has level baked in.
        go(route)
    }

    /** 免费功能入口（无锁）。 */
    private fun openFeature(
        icon: ImageVector, label: String, color: Color, subtitle: String?, route: String,
        usageKey: String = label,
    ): HomeFeature = entryFeature(icon, label, color, subtitle, locked = false, usageKey) { go(route) }

    /** 全部「常用」候选，按基础顺序排列。未给用量 key 时用标题。 */
    fun quickCandidates(): List<HomeFeature> {
        // The short labels here take explicit usage keys that match the full labels used in
        // practiceSections ("听力" → "随身听", "错词" → "错词专攻", "语法" → "语法库"). As a result, a tap in
        // either place adds to the same score.
        val issue = AppColors.primary
        return listOf(
            openFeature(Icons.Outlined.WarningAmber, "错词", issue, null, Screen.MistakeReview.route, "错词专攻"),
            modeFeature(Icons.Outlined.Headphones, "听力", issue, null, StudyMode.LISTEN, "随身听"),
            if (showsGrammarLibrary)
                openFeature(Icons.AutoMirrored.Outlined.MenuBook, "语法", issue, null, Screen.GrammarLibrary.route, "语法库")
            else null,
            if (AppSurfaceRepository.isEnabled(Surface.ModuleQbank))
                gatedFeature(Icons.Outlined.FindInPage, "真题", issue, null, ProFeature.QBANK, Screen.QbankHome.route, "真题题库")
            else null,
            openFeature(Icons.Outlined.StarBorder, "生词本", issue, null, Screen.Library.route),
            modeFeature(Icons.Outlined.LocalFireDepartment, "一键训练", issue, null, StudyMode.WORKOUT),
            modeFeature(Icons.Outlined.Keyboard, "拼写", issue, null, StudyMode.SPELL, "拼写练习"),
            modeFeature(Icons.Outlined.Translate, "中文陷阱", issue, null, StudyMode.CHINESE_TRAP),
            openFeature(Icons.Outlined.FormatQuote, "金句", issue, null, Screen.QuoteList.route, "每日金句"),
        ).filterNotNull()
    }

    /** 按用量分数挑出「常用」格子。 */
    fun quickItems(usage: FeatureUsageStore): List<HomeFeature> =
        pickQuick(quickCandidates(), usage::score)

    /**
     * The pickers take the score as a plain function rather than a FeatureUsageStore, so they
     * depend only on their arguments. Each calls score several times per item and assumes it
     * returns the same value every time.
     */
    companion object {
        /** 「常用」格子数。 */
        const val QUICK_SLOTS = 4
        /** 「最近常用」条目上限。 */
        const val RECENT_SLOTS = 4

        /**
         * 「常用」纯挑选：分数达到 3 的条目按分降序排到前面，再用候选原顺序补满，
         * 按用量 key 去重，取前 [QUICK_SLOTS] 个。
         */
        internal fun pickQuick(pool: List<HomeFeature>, score: (String) -> Double): List<HomeFeature> {
            // Example with pool A..E scored 0, 5, 3, 1, 4: B (5), E (4) and C (3) reach the
            // threshold and are promoted in that order. D (1) is below it. Equal scores keep pool
            // order because sortedByDescending is stable.
            val promoted = pool.filter { score(it.usageKey) >= 3.0 }
                .sortedByDescending { score(it.usageKey) }
            // promoted + pool gives B, E, C, A, B, C, D, E. distinctBy keeps the first copy of
            // each key, leaving B, E, C, A, D, and take(4) returns B, E, C, A. With no promoted
            // items, the first four candidates come back in their base order.
            return (promoted + pool).distinctBy { it.usageKey }.take(QUICK_SLOTS)
        }

        /** 「最近常用」纯挑选：去重后取分数至少为 1 的条目，按分降序，最多 [RECENT_SLOTS] 个。 */
        internal fun recentItems(items: List<HomeFeature>, score: (String) -> Double): List<HomeFeature> =
            items.distinctBy { it.usageKey }
                .filter { score(it.usageKey) >= 1.0 }
                .sortedByDescending { score(it.usageKey) }
                .take(RECENT_SLOTS)
    }

    /** 背词方式，按学习模式分两组。 */
    private fun studyFeatures(): List<HomeFeature> = if (mode == LearningMode.BRAIN) listOf(
        modeFeature(Icons.AutoMirrored.Filled.MenuBook, "经典模式", AppColors.primary,
            "翻卡 + 四档自评，默认的背词方式", StudyMode.CLASSIC),
        openFeature(Icons.Filled.Refresh, "复习翻卡", Color(0xFF8B5CF6),
            "只过今天到期的旧词", Screen.Review.createRoute(level)),
        modeFeature(Icons.Filled.Headphones, "随身听", Color(0xFFF59E0B),
            "不看屏幕，连着听读音与例句", StudyMode.LISTEN),
    ) else listOf(
        modeFeature(Icons.Filled.LocalFireDepartment, "一键训练", Color(0xFFEF4444),
            "系统混好题型，直接刷", StudyMode.WORKOUT),
        modeFeature(Icons.Filled.FitnessCenter, "死磕 5 词", Color(0xFFEF4444),
            "同五个词反复练到熟", StudyMode.GRIND),
        modeFeature(Icons.Filled.Keyboard, "拼写练习", Color(0xFFEC4899),
            "听音 / 看中文写出假名", StudyMode.SPELL),
    )

    /** 场景短句入口。 */
    private fun scenePhraseFeature(): HomeFeature = openFeature(
        Icons.Filled.QuestionAnswer, "场景短句", AppColors.primary,
        "看中文，想一句日语", Screen.ScenePhrases.route,
    )

    /** 两种学习模式共用的工具。 */
    private fun sharedTools(): List<HomeFeature> = listOf(
        openFeature(Icons.Filled.Star, "生词本", Color(0xFFEF4444), "收藏过的词（在「词库」的收藏栏）", Screen.Library.route),
        openFeature(Icons.Filled.Warning, "错词专攻", Color(0xFFF97316), "只练做错过的", Screen.MistakeReview.route),
        openFeature(Icons.Filled.SwapHoriz, "词汇关系表", Color(0xFF0891B2), "自他对 · 反义 · 同义，按级别看", Screen.RelationTable.route),
        openFeature(Icons.Filled.TextFields, "生词提取", Color(0xFF4F46E5), "粘贴一段日文，挑出没学过的词", Screen.TextExtractor.route),
        gatedFeature(Icons.Filled.People, "词汇挑战", Color(0xFFDC2626), "和别人比一场", ProFeature.CHALLENGE, Screen.Challenge.route),
        gatedFeature(Icons.Filled.Groups, "学习小组", Color(0xFF7C3AED), "和朋友一起打卡", ProFeature.STUDY_GROUP, Screen.StudyGroup.route),
    )

    /** 更多练法，后接共用工具。 */
    private fun moreFeatures(): List<HomeFeature> = if (mode == LearningMode.BRAIN) listOf(
        modeFeature(Icons.Filled.TextFields, "精简模式", Color(0xFF34D399), "只看词与意思，过得快", StudyMode.SIMPLE),
        modeFeature(Icons.AutoMirrored.Filled.FormatListBulleted, "快速浏览", Color(0xFFF97316), "成批扫一遍，不计入排期", StudyMode.BROWSE),
        openFeature(Icons.Filled.Mic, "影子跟读", Color(0xFF10B981), "跟着例句读，练口与耳", Screen.ShadowReading.route),
        gatedFeature(Icons.Filled.GraphicEq, "情景听力", Color(0xFF059669), "听一段对话选答案", ProFeature.LISTENING_QUIZ, Screen.ListeningQuiz.route),
        openFeature(Icons.Filled.FormatQuote, "每日金句", Color(0xFF8B5CF6), "一句日语，带假名与翻译", Screen.QuoteList.route),
    ) + sharedTools() else listOf(
        modeFeature(Icons.Filled.CheckCircle, "词汇测试", Color(0xFF3B82F6), "四选一，测一批词", StudyMode.TEST),
        openFeature(Icons.Filled.Description, "JLPT模拟考", Color(0xFF2563EB), "按考试的样子做一套词汇题", Screen.JlptMockExam.route),
        modeFeature(Icons.Filled.Hearing, "听写练习", Color(0xFF6366F1), "听音写出假名", StudyMode.DICTATION),
        gatedFeature(Icons.Filled.Abc, "动词变形", Color(0xFF0EA5E9), "て形 / た形 / 可能形专练", ProFeature.CONJUGATION, Screen.ConjugationDrill.createRoute(level)),
        modeFeature(Icons.Filled.Translate, "中文陷阱", Color(0xFFEF4444), "同形异义词，中国人最容易错", StudyMode.CHINESE_TRAP),
        modeFeature(Icons.Filled.Extension, "句子拼图", Color(0xFF06B6D4), "排语序，对应真题「文の組み立て」", StudyMode.SENTENCE_PUZZLE),
        modeFeature(Icons.Filled.EditNote, "填空练习", Color(0xFF14B8A6), "挖空选词", StudyMode.FILL_BLANK),
    ) + sharedTools()

    /** 语法、真题与 AI 入口，各由对应开关控制是否出现。 */
    private fun examFeatures(): List<HomeFeature> = buildList {
        // showsGrammarLibrary is a getter, so the remote switch is read again here rather than
        // reusing the value from quickCandidates.
        if (showsGrammarLibrary) {
            add(openFeature(Icons.AutoMirrored.Filled.MenuBook, "语法库", Color(0xFF7C3AED), "767 个语法点，离线可查", Screen.GrammarLibrary.route))
        }
        // The same ModuleQbank switch controls the "真题" quick candidate. Both entries use the
        // QBANK lock and the same "真题题库" usage key.
        if (AppSurfaceRepository.isEnabled(Surface.ModuleQbank)) {
            add(gatedFeature(Icons.Filled.FindInPage, "真题题库", Color(0xFF2563EB), "历年真题与模考", ProFeature.QBANK, Screen.QbankHome.route))
        }
        // A single switch adds two entries, and both are locked by ProFeature.ASK. If that feature
        // is unavailable, both are locked together.
        if (AppSurfaceRepository.isEnabled(Surface.ModuleAsk)) {
            add(gatedFeature(Icons.Filled.QuestionAnswer, "日语问答", Color(0xFF0D9488), "不懂就问，AI 用中文答", ProFeature.ASK, Screen.Ask.route))
            add(gatedFeature(Icons.Filled.AutoStories, "词文串学", Color(0xFFD97706), "把今天的词串成一段短文", ProFeature.ASK, Screen.Story.route))
        }
        if (AppSurfaceRepository.isEnabled(Surface.ModuleWriting)) {
            add(gatedFeature(Icons.Filled.EditNote, "作文批改", Color(0xFFC8493A), "写一段，AI 指出问题", ProFeature.WRITING, Screen.Writing.route))
        }
    }

    /** 练习区分组；常用条目有两个以上时在最前加「最近常用」。 */
    fun practiceSections(usage: FeatureUsageStore): List<PracticeSection> {
        // base contains only real sections. recentItems draws from these items, and the recent
        // section is prepended afterwards, so it never feeds back into itself.
        val base: List<PracticeSection> = buildList {
            // The scene phrase entry joins this section only if the surface switch is on and the
            // container is initialized. The learning_goal setting must also be "speaking", and it
            // reads as "jlpt" when unset. The isInitialized check short-circuits before
            // AppContainer.instance is accessed.
            add(PracticeSection("背词方式",
                studyFeatures()
                    + (if (AppSurfaceRepository.showsScenePhrases()
                        && AppContainer.isInitialized
                        && AppContainer.instance.context.prefs("settings").getString("learning_goal", "jlpt") == "speaking")
                        listOf(scenePhraseFeature()) else emptyList())))
            // Here the scene phrase entry needs only the surface switch. A "speaking" user
            // therefore sees it in both sections, both under the usage key "场景短句".
            add(PracticeSection("更多练习",
                (if (AppSurfaceRepository.showsScenePhrases()) listOf(scenePhraseFeature()) else emptyList())
                    + moreFeatures()))
            // If all exam switches are off, the section is dropped entirely instead of appearing
            // with an empty title.
            examFeatures().takeIf { it.isNotEmpty() }?.let { add(PracticeSection("语法 · 真题 · AI 助手", it)) }
        }
        // 条目不足两个时不单独冒出「最近常用」。
        val recent = recentItems(base.flatMap { it.items }, usage::score)
        // recentItems deduplicates by usage key, so an entry listed twice, like the scene phrase,
        // fills at most one slot. If only one key scores at least 1.0, recent has size 1 and base
        // is returned unchanged.
        return if (recent.size >= 2) listOf(PracticeSection("最近常用", recent)) + base else base
    }
}
