/*
 * The app's navigation root. It builds the NavHost, starting at Onboarding until
 * app_prefs.onboarding_complete is written (when onboarding finishes) and at Home after that. The
 * host's navigate function goes out through navActionsRef, so the desktop shell (menus, file drop,
 * smoke runs) can navigate from outside the graph. A deep link is turned into a route with
 * AppDeepLink and then reported handled. The app tour started from onboarding runs over the
 * screens, moving to each step's route, and its last step can launch today's plan.
 */
package com.pelrefen.japanese.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.LocalAppContainer
import com.pelrefen.japanese.data.exam.LocalGrammarSource
import com.pelrefen.japanese.data.listen.AppSurfaceRepository
import com.pelrefen.japanese.data.listen.Surface
import com.pelrefen.japanese.platform.AppLog
import com.pelrefen.japanese.service.AppTourState
import com.pelrefen.japanese.ui.announcement.AnnouncementCenterScreen
import com.pelrefen.japanese.ui.announcement.AnnouncementDetailScreen
import com.pelrefen.japanese.ui.announcement.AnnouncementPopupHost
import com.pelrefen.japanese.ui.feedback.FeedbackScreen
import com.pelrefen.japanese.ui.home.HomeScreen
import com.pelrefen.japanese.ui.legal.PrivacyPolicyScreen
import com.pelrefen.japanese.ui.legal.TermsOfServiceScreen
import com.pelrefen.japanese.ui.home.PracticeHubScreen
import com.pelrefen.japanese.ui.home.TriageScreen
import com.pelrefen.japanese.ui.onboarding.AppTourOverlay
import com.pelrefen.japanese.ui.onboarding.LocalAppTour
import com.pelrefen.japanese.ui.onboarding.OnboardingScreen
import com.pelrefen.japanese.ui.onboarding.TourAnchors
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.ui.study.BrowseScreen
import com.pelrefen.japanese.ui.study.ConjugationDrillScreen
import com.pelrefen.japanese.ui.study.DictationScreen
import com.pelrefen.japanese.ui.study.JlptMockExamScreen
import com.pelrefen.japanese.domain.model.JLPTScoreEstimate
import com.pelrefen.japanese.ui.exam.ExamNavState
import com.pelrefen.japanese.ui.exam.QbankBankScreen
import com.pelrefen.japanese.ui.exam.QbankHomeScreen
import com.pelrefen.japanese.ui.exam.QbankNav
import com.pelrefen.japanese.ui.exam.QbankNotesScreen
import com.pelrefen.japanese.ui.exam.QbankPaperReviewScreen
import com.pelrefen.japanese.ui.exam.QbankPracticeScreen
import com.pelrefen.japanese.ui.exam.QbankResultScreen
import com.pelrefen.japanese.ui.exam.QbankReviewBanksScreen
import com.pelrefen.japanese.ui.exam.ReviewBanksKind
import com.pelrefen.japanese.ui.grammar.GrammarClusterDrillScreen
import com.pelrefen.japanese.ui.grammar.GrammarClusterScreen
import com.pelrefen.japanese.ui.grammar.GrammarDetailScreen
import com.pelrefen.japanese.ui.grammar.GrammarLibraryScreen
import com.pelrefen.japanese.ui.grammar.GrammarStudyScreen
import com.pelrefen.japanese.ui.report.ReportCenterScreen
import com.pelrefen.japanese.ui.report.SuggestionBoardScreen
import com.pelrefen.japanese.ui.study.ListeningQuizScreen
import com.pelrefen.japanese.ui.study.MistakeReviewScreen
import com.pelrefen.japanese.ui.study.PlacementTestScreen
import com.pelrefen.japanese.ui.study.RelationTableScreen
import com.pelrefen.japanese.ui.study.ReviewScreen
import com.pelrefen.japanese.ui.study.ShadowReadingScreen
import com.pelrefen.japanese.ui.study.StudyModeScreen
import com.pelrefen.japanese.ui.study.StudyScreen
import com.pelrefen.japanese.ui.study.TodayPlanLauncher
import com.pelrefen.japanese.ui.settings.LayoutPresetsScreen
import com.pelrefen.japanese.ui.settings.LearningSettingsScreen
import com.pelrefen.japanese.ui.settings.SwipeBindingsScreen
import com.pelrefen.japanese.ui.settings.WordPushSettingsScreen
import com.pelrefen.japanese.ui.library.CsvImportScreen
import com.pelrefen.japanese.ui.library.LevelWordsScreen
import com.pelrefen.japanese.ui.library.LibraryScreen
import com.pelrefen.japanese.ui.library.PackDetailScreen
import com.pelrefen.japanese.ui.library.WordDetailScreen
import com.pelrefen.japanese.ui.library.WordListDetailScreen
import com.pelrefen.japanese.ui.ocr.OcrScreen
import com.pelrefen.japanese.ui.tools.AudioTranscribeScreen
import com.pelrefen.japanese.ui.tools.AudioTranscriptDetailScreen
import com.pelrefen.japanese.ui.tools.ReadingScreen
import com.pelrefen.japanese.ui.tools.TextExtractorScreen

import com.pelrefen.japanese.ui.ai.AskScreen
import com.pelrefen.japanese.ui.ai.StoryScreen
import com.pelrefen.japanese.ui.ai.WritingScreen
import com.pelrefen.japanese.ui.listen.ArticleListScreen
import com.pelrefen.japanese.ui.listen.BookDetailScreen
import com.pelrefen.japanese.ui.listen.ListenPlayerScreen
import com.pelrefen.japanese.ui.listen.ListenScreen
import com.pelrefen.japanese.ui.quote.QuoteListScreen
import com.pelrefen.japanese.ui.scenephrase.ScenePhraseHomeScreen
import com.pelrefen.japanese.ui.scenephrase.ScenePhrasePracticeScreen
import com.pelrefen.japanese.ui.profile.AchievementsScreen
import com.pelrefen.japanese.ui.profile.DeviceManagementScreen
import com.pelrefen.japanese.ui.profile.FollowUsScreen
import com.pelrefen.japanese.ui.profile.ProfileScreen
import com.pelrefen.japanese.ui.social.ChallengeAcceptScreen
import com.pelrefen.japanese.ui.social.ChallengePlayScreen
import com.pelrefen.japanese.ui.social.ChallengeScreen
import com.pelrefen.japanese.ui.social.LeaderboardScreen
import com.pelrefen.japanese.ui.social.PdfExportScreen
import com.pelrefen.japanese.ui.social.PlazaScreen
import com.pelrefen.japanese.ui.social.PublicProfileScreen
import com.pelrefen.japanese.ui.social.StudyGroupScreen
import com.pelrefen.japanese.ui.social.WordNetworkScreen
import com.pelrefen.japanese.ui.stats.AnalyticsScreen
import com.pelrefen.japanese.ui.stats.DailyBrowseScreen
import com.pelrefen.japanese.ui.stats.LearningAnalyticsScreen
import com.pelrefen.japanese.ui.stats.StatsScreen
import java.net.URI

/**
 * navActionsRef is called with a navigate function rather than returning one, so the shell stores
 * it for later use. Deep links arrive as deepLinkUri, and onDeepLinkHandled is called once each
 * link has been processed.
 */
@Composable
fun AppNavigation(
    deepLinkUri: URI?,
    onDeepLinkHandled: () -> Unit,
    navActionsRef: ((String) -> Unit) -> Unit,
) {
    // The app container provides the prefs, database and auth service used below.
    val app = LocalAppContainer.current
    val navController = rememberNavController()
    // The "app_prefs" store holds onboarding_complete, which is read for the start route and
    // written when the introduction ends.
    val appPrefs = remember { app.prefs("app_prefs") }
    // Read once: the start destination of a NavHost must not change while it is composed.
    val startRoute = remember {
        // On a first run the flag is missing and defaults to false, so the host starts at
        // Onboarding.
        if (appPrefs.getBoolean("onboarding_complete", false)) Screen.Home.route else Screen.Onboarding.route
    }
    // The tour state and its anchors live as long as this composable. The anchors go to every
    // screen through LocalAppTour, and the same tour drives the step effects below.
    val tour = remember { AppTourState() }
    val anchors = remember { TourAnchors(tour) }

    // Hands the navigate function to the desktop shell once the host exists.
    LaunchedEffect(navController) {
        // The function given to the shell throws for a route the graph lacks, because
        // navigateRoute rethrows, so the shell can see failures.
        navActionsRef { route -> navigateRoute(navController, route) }
    }

    // 深链：解析成路由后跳转；无法识别的链接只标记为已处理（窗口已被拉起）。
    LaunchedEffect(deepLinkUri) {
        // A null URI returns before onDeepLinkHandled, so handled is reported only for a real
        // link.
        val uri = deepLinkUri ?: return@LaunchedEffect
        // runCatching swallows the exception navigateRoute rethrows, so an unknown graph route
        // still reaches onDeepLinkHandled. routeFor returning null skips navigation altogether.
        AppDeepLink.routeFor(uri)?.let { route -> runCatching { navigateRoute(navController, route) } }
        onDeepLinkHandled()
    }

    // 引导：每一步切到该步所在的页面。
    val step = tour.current
    // The effect restarts on every step change. It navigates only when the current destination's
    // route differs from the step's route, and a failed navigation is logged so the tour goes on.
    LaunchedEffect(step) {
        if (step != null && navController.currentDestination?.route != step.route) {
            runCatching { navigateHomeFromTour(navController, step) }
                .onFailure { AppLog.w("AppNavigation", "tour route ${step.route}: ${it.message}") }
        }
    }
    // 引导走完最后一步时直接开始今日学习；请求在组好计划之后才清掉，否则键变化会取消组计划。
    LaunchedEffect(tour.shouldOpenStudy) {
        // Consuming the request flips the key, which restarts this effect; the early return stops
        // that second run from launching the plan again.
        if (!tour.shouldOpenStudy) return@LaunchedEffect
        // A failure to build or launch the plan is only logged, and the request is still consumed
        // below, so it is not retried.
        runCatching { launchTodayPlan(navController, TodayPlanLauncher.buildTarget(app)) }
            .onFailure { AppLog.w("AppNavigation", "launch today plan: ${it.message}") }
        tour.consumeStudyRequest()
    }

    // Any screen can open a word's detail page through LocalOpenWordDetail. A failed navigation
    // there is swallowed silently.
    CompositionLocalProvider(
        LocalOpenWordDetail provides { id ->
            runCatching { navigateRoute(navController, Screen.WordDetail.createRoute(id)) }
        },
        LocalAppTour provides anchors,
    ) {
        Box(Modifier.fillMaxSize()) {
            // Observing the back stack entry recomposes this box on every navigation, which keeps
            // the tab bar, the padding and the popup's idle flag current.
            val backStackEntry by navController.currentBackStackEntryAsState()
            val currentRoute = backStackEntry?.destination?.route
            // Compared with the destination's route pattern, so only destinations registered with
            // a main tab's exact route count as tabs.
            val onTab = mainTabs.any { it.screen.route == currentRoute }
            // The introduction's end, from onboarding or from 使用指南: 首页 becomes the only page on
            // the stack, and the tour starts when the learner asked for it.
            val finishIntroduction: (Boolean) -> Unit = { wantsTour ->
                appPrefs.edit().putBoolean("onboarding_complete", true).apply()
                navController.navigate(Screen.Home.route) {
                    // Popping up to the graph id inclusively empties the whole stack, so back from
                    // Home leaves the app instead of returning to onboarding or the guide. The
                    // flag written above only changes the start route on the next launch, since
                    // startRoute is remembered.
                    popUpTo(navController.graph.id) { inclusive = true }
                }
                if (wantsTour) {
                    // The tour includes listening whenever either the shadowing module or the
                    // library module is enabled, and it starts learning when it completes.
                    tour.start(
                        showsListen = AppSurfaceRepository.isEnabled(Surface.ModuleShadow) ||
                            AppSurfaceRepository.isEnabled(Surface.ModuleLibrary),
                        startsLearningOnCompletion = true,
                    )
                }
            }
            // The host leaves room for the tab bar only on tab routes, so other pages use the full
            // height.
            NavHost(
                navController = navController,
                startDestination = startRoute,
                modifier = Modifier.padding(bottom = if (onTab) MainTabBarHeight else 0.dp),
            ) {
                composable(Screen.Onboarding.route) { OnboardingScreen(onComplete = finishIntroduction) }
                composable(Screen.Home.route) { HomeScreen(navController) }
                composable(Screen.PracticeHub.route) {
                    // 语法内容是否随包可用，决定练习区是否列出语法入口。
                    val grammarAvailable by produceState(false) {
                        // produceState starts at false, so the grammar entry is hidden until the
                        // check finishes, and any exception from the check also counts as
                        // unavailable.
                        value = runCatching { LocalGrammarSource(app.database).isAvailable() }.getOrDefault(false)
                    }
                    PracticeHubScreen(navController, grammarAvailable)
                }
                composable(Screen.Triage.route) { TriageScreen(navController) }

                // —— 学习 ——
                composable(Screen.Study.route) { entry ->
                    StudyModeScreen(navController, entry.stringArg("level") ?: targetLevel(app), entry.stringArg("mode").orEmpty())
                }
                // The word ids come from the comma-separated ids argument. An empty or missing
                // argument gives an empty list.
                composable(Screen.StudyWords.route) { entry -> StudyScreen(navController, wordIds = entry.idsArg()) }
                // The test run uses the same ids argument but forces TEST mode at the learner's
                // target level.
                composable(Screen.TestWords.route) { entry ->
                    StudyScreen(navController, level = targetLevel(app), mode = StudyMode.TEST, wordIds = entry.idsArg())
                }
                // No ids or level are passed here; the study screen is asked to resume instead.
                composable(Screen.StudyResume.route) { StudyScreen(navController, resume = true) }
                // An explicit level argument wins; otherwise the target level from settings is
                // used, which defaults to N5.
                composable(Screen.Review.route) { entry -> ReviewScreen(navController, entry.stringArg("level") ?: targetLevel(app)) }
                composable(Screen.MistakeReview.route) { MistakeReviewScreen(navController) }
                composable(Screen.PlacementTest.route) { PlacementTestScreen(navController) }
                // A missing level argument reaches the drill as an empty string, not as the target
                // level.
                composable(Screen.ConjugationDrill.route) { entry ->
                    ConjugationDrillScreen(entry.stringArg("level").orEmpty(), navController)
                }
                composable(Screen.ShadowReading.route) { ShadowReadingScreen(navController) }
                // Both ids may be null when the arguments are absent or not numbers.
                composable(Screen.ShadowReadingExample.route) { entry ->
                    ShadowReadingScreen(navController, entry.longArg("wordId"), entry.longArg("exampleId"))
                }
                composable(Screen.ListeningQuiz.route) { ListeningQuizScreen(navController) }
                composable(Screen.Dictation.route) { DictationScreen(navController) }
                composable(Screen.RelationTable.route) { RelationTableScreen(navController) }
                composable(Screen.Browse.route) { BrowseScreen(navController, level = targetLevel(app)) }
                composable(Screen.JlptMockExam.route) { JlptMockExamScreen(navController) }
                // —— 题库 ——
                composable(Screen.QbankHome.route) { QbankHomeScreen(qbankNav(navController)) }
                // The bank id comes from the route, but the display name comes from ExamNavState,
                // written by qbankNav.openBank before navigating.
                composable(Screen.QbankBank.route) { entry ->
                    QbankBankScreen(entry.stringArg("bankId").orEmpty(), ExamNavState.bankName, qbankNav(navController))
                }
                // With no practice entry in ExamNavState the destination stays blank. On finish,
                // the practice page is popped inclusively, so back from the result skips the
                // finished practice.
                composable(Screen.QbankPractice.route) {
                    ExamNavState.practiceEntry?.let { practice ->
                        QbankPracticeScreen(practice, qbankNav(navController), onFinished = {
                            navController.navigate(Screen.QbankResult.route) { popUpTo(Screen.QbankPractice.route) { inclusive = true } }
                        })
                    }
                }
                composable(Screen.QbankResult.route) {
                    // The result and its totals are read from ExamNavState, so without a stored
                    // result nothing is drawn. The JLPT level is worked out from the finished
                    // bank's slug.
                    ExamNavState.finishResult?.let { result ->
                        QbankResultScreen(
                            result, ExamNavState.finishTotal,
                            onReview = { sid -> navController.navigate(Screen.QbankPaperReview.createRoute(sid)) },
                            onDone = { navController.popBackStack() },
                            jlptLevel = JLPTScoreEstimate.levelFromBankSlug(ExamNavState.finishBank),
                        )
                    }
                }
                // A missing or unknown filter name makes valueOf throw, so it falls back to DUE.
                // For example, an empty string gives DUE.
                composable(Screen.QbankReviewBanks.route) { entry ->
                    val kind = runCatching { ReviewBanksKind.valueOf(entry.stringArg("filter").orEmpty()) }.getOrDefault(ReviewBanksKind.DUE)
                    QbankReviewBanksScreen(kind, qbankNav(navController))
                }
                composable(Screen.QbankNotes.route) { QbankNotesScreen(qbankNav(navController)) }
                // A missing or non-numeric paper id becomes 0.
                composable(Screen.QbankPaperReview.route) { entry ->
                    QbankPaperReviewScreen(entry.stringArg("id")?.toIntOrNull() ?: 0, qbankNav(navController))
                }
                // —— 语法 ——
                composable(Screen.GrammarLibrary.route) {
                    // The lesson entry reuses the grammar study route, with the GRAMMAR_LESSONS
                    // mode marking a lesson-only run.
                    GrammarLibraryScreen(
                        onBack = { navController.popBackStack() },
                        onOpenDetail = { id, _ -> navController.navigate(Screen.GrammarDetail.createRoute(id)) },
                        onOpenCluster = { id, name -> openGrammarCluster(navController, id, name) },
                        onStudy = { mode, level -> openGrammarStudy(navController, mode, level) },
                        onLessons = { level -> openGrammarStudy(navController, GRAMMAR_LESSONS, level) },
                    )
                }
                // A missing or non-numeric id becomes 0. Detail pages open grammar points by id,
                // with no title stored.
                composable(Screen.GrammarDetail.route) { entry ->
                    GrammarDetailScreen(
                        id = entry.stringArg("id")?.toIntOrNull() ?: 0,
                        onBack = { navController.popBackStack() },
                        onOpenCluster = { id, name -> openGrammarCluster(navController, id, name) },
                        onStudy = { id, mode -> navController.navigate(Screen.GrammarPointStudy.createRoute(id, mode)) },
                    )
                }
                // The mode and level are read from ExamNavState, written by openGrammarStudy. The
                // route itself has no arguments.
                composable(Screen.GrammarStudy.route) {
                    val mode = ExamNavState.grammarStudyMode
                    // "lessons" is passed on as mode "study" with lessonOnly true, while any other
                    // mode, such as "study", passes through with lessonOnly false.
                    GrammarStudyScreen(
                        mode = if (mode == GRAMMAR_LESSONS) "study" else mode,
                        level = ExamNavState.grammarStudyLevel,
                        onBack = { navController.popBackStack() },
                        grammarIds = ExamNavState.grammarPlannedIds,
                        lessonOnly = mode == GRAMMAR_LESSONS,
                    )
                }
                // A single grammar point is studied by its route id, with 0 used when the id is
                // missing.
                composable(Screen.GrammarPointStudy.route) { entry ->
                    val id = entry.stringArg("id")?.toLongOrNull() ?: 0L
                    // Only mode "replay" makes the run lesson-only; any other value, including
                    // empty, runs the normal study.
                    val mode = entry.stringArg("mode").orEmpty()
                    // The title comes from ExamNavState and falls back to "语法课" when it is empty.
                    GrammarStudyScreen(
                        mode = "study",
                        level = null,
                        onBack = { navController.popBackStack() },
                        grammarIds = listOf(id),
                        lessonOnly = mode == "replay",
                        title = ExamNavState.grammarPointTitle.ifEmpty { "语法课" },
                    )
                }
                // Drill titles go through ExamNavState before navigating, because the drill route
                // carries only the id.
                composable(Screen.GrammarCluster.route) { entry ->
                    GrammarClusterScreen(
                        clusterId = entry.stringArg("id")?.toLongOrNull() ?: 0L,
                        onBack = { navController.popBackStack() },
                        onOpenDetail = { id, _ -> navController.navigate(Screen.GrammarDetail.createRoute(id)) },
                        onOpenDrill = { id, name ->
                            ExamNavState.grammarClusterTitle = name
                            navController.navigate(Screen.GrammarClusterDrill.createRoute(id.toInt()))
                        },
                    )
                }
                // The cluster id comes from the route and the title from ExamNavState, so a drill
                // opened without going through the cluster page shows whatever title was last
                // stored.
                composable(Screen.GrammarClusterDrill.route) { entry ->
                    GrammarClusterDrillScreen(
                        entry.stringArg("id")?.toLongOrNull() ?: 0L,
                        ExamNavState.grammarClusterTitle,
                        onBack = { navController.popBackStack() },
                    )
                }
                // —— 报告 / 建议 ——
                composable(Screen.ReportCenter.route) { ReportCenterScreen(onBack = { navController.popBackStack() }) }
                composable(Screen.SuggestionBoard.route) { SuggestionBoardScreen(onBack = { navController.popBackStack() }) }

                // —— 词库 / 工具 ——
                composable(Screen.Library.route) { LibraryScreen(navController) }
                // The level falls back to the settings target when the route has no level.
                composable(Screen.LevelWords.route) { entry -> LevelWordsScreen(navController, entry.stringArg("level") ?: targetLevel(app)) }
                // A missing or non-numeric id becomes 0 here and on the detail pages below.
                composable(Screen.PackDetail.route) { entry -> PackDetailScreen(navController, entry.longArg("id") ?: 0L) }
                composable(Screen.WordListDetail.route) { entry -> WordListDetailScreen(navController, entry.longArg("id") ?: 0L) }
                composable(Screen.WordDetail.route) { entry -> WordDetailScreen(navController, entry.longArg("id") ?: 0L) }
                composable(Screen.CsvImport.route) { CsvImportScreen(navController) }
                composable(Screen.TextExtractor.route) { TextExtractorScreen(navController) }
                composable(Screen.Reading.route) { ReadingScreen(navController) }
                composable(Screen.AudioTranscribe.route) { AudioTranscribeScreen(navController) }
                composable(Screen.AudioTranscriptDetail.route) { entry ->
                    AudioTranscriptDetailScreen(navController, entry.stringArg("id").orEmpty())
                }
                composable(Screen.Ocr.route) { OcrScreen(navController) }

                // —— 设置 / 说明 / 反馈 / 公告 ——
                composable(Screen.LearningSettings.route) { LearningSettingsScreen(navController) }
                composable(Screen.LayoutPresets.route) { LayoutPresetsScreen(navController) }
                composable(Screen.SwipeBindings.route) { SwipeBindingsScreen(navController) }
                composable(Screen.WordPushSettings.route) { WordPushSettingsScreen(navController) }
                composable(Screen.PrivacyPolicy.route) { PrivacyPolicyScreen(navController) }
                composable(Screen.TermsOfService.route) { TermsOfServiceScreen(navController) }
                composable(Screen.Feedback.route) { FeedbackScreen(navController) }
                composable(Screen.NotesList.route) { NotesListScreen(navController) }
                composable(Screen.AudioFeatureGuide.route) { AudioFeatureGuideScreen(navController) }
                // The guide shares finishIntroduction with onboarding, so finishing it also
                // rewrites onboarding_complete and clears the back stack.
                composable(Screen.LearningGuide.route) {
                    // 使用指南 ends as onboarding does: 开始学习 and login lead to 首页, 先带我看看 starts the tour.
                    OnboardingScreen(onComplete = finishIntroduction)
                }
                composable(Screen.Announcements.route) { AnnouncementCenterScreen(navController) }
                composable(Screen.AnnouncementDetail.route) { entry ->
                    AnnouncementDetailScreen(navController, entry.stringArg("id").orEmpty())
                }

                // —— 听力 / 问答 / 场景短句 / 金句 ——
                composable(Screen.Listen.route) { ListenScreen(navController) }
                composable(Screen.ListenArticles.route) { ArticleListScreen(navController) }
                // The listen pages take no route arguments; the chosen book or article comes from
                // shared nav state such as ListenNavState.
                composable(Screen.ListenBookDetail.route) { BookDetailScreen(navController) }
                composable(Screen.ListenPlayer.route) { ListenPlayerScreen(navController) }
                composable(Screen.Ask.route) { AskScreen(onBack = { navController.popBackStack() }) }
                composable(Screen.Story.route) { StoryScreen(onBack = { navController.popBackStack() }) }
                composable(Screen.Writing.route) { WritingScreen(onBack = { navController.popBackStack() }) }
                composable(Screen.ScenePhrases.route) { ScenePhraseHomeScreen(navController) }
                composable(Screen.ScenePhrasePractice.route) { entry ->
                    ScenePhrasePracticeScreen(navController, entry.stringArg("lessonId").orEmpty())
                }
                composable(Screen.QuoteList.route) { QuoteListScreen(navController) }

                // —— 社交 / 我的 / 统计 ——
                composable(Screen.Challenge.route) { ChallengeScreen(navController) }
                composable(Screen.ChallengeAccept.route) { entry ->
                    ChallengeAcceptScreen(entry.stringArg("recordId").orEmpty(), navController)
                }
                composable(Screen.ChallengePlay.route) { entry -> ChallengePlayScreen(entry.stringArg("id").orEmpty(), navController) }
                composable(Screen.Leaderboard.route) { LeaderboardScreen(navController) }
                composable(Screen.Plaza.route) { PlazaScreen(navController) }
                composable(Screen.StudyGroup.route) { StudyGroupScreen(navController) }
                // Without a userId argument the public profile is opened for "me".
                composable(Screen.PublicProfile.route) { entry -> PublicProfileScreen(entry.stringArg("userId") ?: "me", navController) }
                composable(Screen.PdfExport.route) { PdfExportScreen(navController) }
                composable(Screen.WordNetwork.route) { entry -> WordNetworkScreen(entry.longArg("id") ?: 0L, navController) }
                composable(Screen.Profile.route) { ProfileScreen(navController) }
                composable(Screen.Achievements.route) { AchievementsScreen(navController) }
                composable(Screen.DeviceManagement.route) { DeviceManagementScreen(navController) }
                composable(Screen.FollowUs.route) { FollowUsScreen(navController) }
                composable(Screen.Stats.route) { StatsScreen(navController) }
                composable(Screen.Analytics.route) { AnalyticsScreen(navController) }
                composable(Screen.LearningAnalytics.route) { LearningAnalyticsScreen(navController) }
                // Without a date argument today's local date is used, as an ISO string such as
                // 2000-01-31.
                composable(Screen.DailyBrowse.route) { entry ->
                    DailyBrowseScreen(entry.stringArg("date") ?: java.time.LocalDate.now().toString(), navController)
                }
            }
            // Drawn after the host inside the same box, the tab bar sits in the bottom padding
            // that was reserved only on tab routes.
            if (onTab) MainTabBar(navController, currentRoute, Modifier.align(Alignment.BottomCenter))
            // The tour overlay comes later in the box, so it is drawn above the host and the tab
            // bar.
            AppTourOverlay(anchors)
            // 公告弹窗盖在主窗口之上；只在首页、且没有进行中的引导时弹出。
            AnnouncementPopupHost(
                idle = currentRoute == Screen.Home.route && tour.current == null,
                navController = navController,
            )
            // 本设备被其他设备踢下线（AuthService.handleDeviceRevoked）：无论在哪个页面都弹出提示。
            val deviceRevoked by app.authService.showDeviceRevokedAlert.collectAsState()
            // Dismissing the dialog and confirming it both consume the alert, so it stays up until
            // the learner acts on it, whatever page is showing.
            if (deviceRevoked) AlertDialog(
                onDismissRequest = app.authService::consumeDeviceRevokedAlert,
                title = { Text("已退出登录") },
                text = { Text("该设备已被移除，请重新登录。") },
                confirmButton = { TextButton(onClick = app.authService::consumeDeviceRevokedAlert) { Text("知道了") } },
            )
        }
    }
}

/** 设置里的目标等级，缺省 N5。 */
private fun targetLevel(app: AppContainer): String =
    app.prefs("settings").getString("jlpt_target", "N5") ?: "N5"

/** 逗号分隔的词 id 列表参数（study_words?ids=1,2,3）。 */
private fun NavBackStackEntry.idsArg(): List<Long> =
    stringArg("ids").orEmpty().split(',').mapNotNull { it.trim().toLongOrNull() }

/**
 * 壳层与深链共用的跳转：回首页时弹回已有的首页；其它路由单顶打开。
 * 图里没有的路由记日志后照常抛出（冒烟据此报告失败）。
 */
private fun navigateRoute(navController: NavHostController, route: String) {
    // popBackStack returns true only when Home is already on the stack. For Home to Study, a Home
    // route pops back to Home. If Home is not on the stack, for example after starting at
    // Onboarding, the route falls through to a normal navigate.
    if (route == Screen.Home.route && navController.popBackStack(Screen.Home.route, false)) return
    runCatching {
        // launchSingleTop stops a repeated route from stacking a second copy of the page that is
        // already on top.
        navController.navigate(route) { launchSingleTop = true }
    }.onFailure { e ->
        AppLog.w("AppNavigation", "navigate $route: ${e.message}")
        // The exception is rethrown after logging, so callers decide whether to swallow it, as the
        // deep link and word detail paths do.
        throw e
    }
}

/** The question bank's page links, over the nav controller; a practice entry goes through ExamNavState. */
private fun qbankNav(navController: NavHostController) = QbankNav(
    back = { navController.popBackStack() },
    openBank = { kind, name ->
        ExamNavState.bankName = name
        navController.navigate(Screen.QbankBank.createRoute(kind))
    },
    openPractice = { entry ->
        ExamNavState.practiceEntry = entry
        navController.navigate(Screen.QbankPractice.route)
    },
    openReviewBanks = { kind -> navController.navigate(Screen.QbankReviewBanks.createRoute(kind.name)) },
    openNotes = { navController.navigate(Screen.QbankNotes.route) },
    openPaperReview = { id -> navController.navigate(Screen.QbankPaperReview.createRoute(id)) },
)

/** Study mode in ExamNavState for the lesson-only run of the grammar library's lesson entry. */
private const val GRAMMAR_LESSONS = "lessons"

/**
 * The study route has no arguments, so the mode and level go into ExamNavState first. Clearing the
 * planned ids keeps a list from an earlier plan out of this run.
 */
private fun openGrammarStudy(navController: NavHostController, mode: String, level: String?) {
    ExamNavState.grammarStudyMode = mode
    ExamNavState.grammarStudyLevel = level
    ExamNavState.grammarPlannedIds = emptyList()
    navController.navigate(Screen.GrammarStudy.route)
}

/**
 * The cluster title is stored before navigating, because the cluster route carries only the id,
 * converted to Int.
 */
private fun openGrammarCluster(navController: NavHostController, id: Long, name: String) {
    ExamNavState.grammarClusterTitle = name
    navController.navigate(Screen.GrammarCluster.createRoute(id.toInt()))
}
