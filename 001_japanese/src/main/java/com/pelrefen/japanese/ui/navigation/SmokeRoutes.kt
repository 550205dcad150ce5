/*
 * Builds a fixed, ordered list of navigation route strings that covers the app's Screen
 * destinations. Destinations without arguments contribute their route property. Destinations that
 * take arguments are built through createRoute with fixed ids, levels, modes or keys. The object
 * holds no state, and nothing here navigates to or validates a route. It only returns the strings
 * for a caller to walk.
 */
package com.pelrefen.japanese.ui.navigation

import java.time.LocalDate

/**
 * Holds no state, so all can be called any number of times from anywhere without setup.
 */
object SmokeRoutes {
    /**
     * Each call builds a new list in declaration order. Home is both the first and the last entry,
     * so removing duplicates would drop the closing Home. Study appears once for each of its six
     * mode labels under level N5, and GrammarPointStudy once for each of learn, replay and
     * practice on id 2248. DailyBrowse is the only entry not fixed in the source.
     * LocalDate.now().toString() gives the ISO yyyy-MM-dd form of the current date in the system
     * default zone, so calls made on either side of midnight differ in that one route.
     */
    fun all(): List<String> = listOf(
        Screen.Home.route,
        Screen.PracticeHub.route,
        Screen.ScenePhrases.route,
        Screen.ScenePhrasePractice.createRoute("nhk-06"),
        Screen.Library.route,
        Screen.LevelWords.createRoute("N5"),
        Screen.PackDetail.createRoute(1L),
        Screen.WordListDetail.createRoute(1L),
        Screen.Stats.route,
        Screen.Profile.route,
        Screen.Study.createRoute("N5", "经典模式"),
        Screen.Study.createRoute("N5", "精简模式"),
        Screen.Study.createRoute("N5", "随身听"),
        Screen.Study.createRoute("N5", "拼写练习"),
        Screen.Study.createRoute("N5", "测试模式"),
        Screen.Study.createRoute("N5", "死磕模式"),
        Screen.StudyWords.createRoute(listOf(1L, 2L, 3L)),
        Screen.TestWords.createRoute(listOf(1L, 2L, 3L, 4L, 5L)),
        Screen.StudyResume.route,
        Screen.SuggestionBoard.route,
        Screen.FollowUs.route,
        Screen.Announcements.route,
        Screen.AnnouncementDetail.createRoute("smoke"),
        Screen.Review.createRoute("N5"),
        Screen.WordDetail.createRoute(1L),
        Screen.MistakeReview.route,
        Screen.ShadowReading.route,
        Screen.ShadowReadingExample.createRoute(1L, 1L),
        Screen.ListeningQuiz.route,
        Screen.Dictation.route,
        Screen.Browse.route,
        Screen.JlptMockExam.route,
        Screen.TextExtractor.route,
        Screen.AudioTranscribe.route,
        Screen.AudioTranscriptDetail.createRoute("smoke"),
        Screen.Reading.route,
        Screen.CsvImport.route,
        Screen.Triage.route,
        Screen.PlacementTest.route,
        Screen.LearningSettings.route,
        Screen.LayoutPresets.route,
        Screen.SwipeBindings.route,
        Screen.WordPushSettings.route,
        Screen.DeviceManagement.route,
        Screen.NotesList.route,
        Screen.Ocr.route,
        Screen.PrivacyPolicy.route,
        Screen.TermsOfService.route,
        Screen.Feedback.route,
        Screen.QuoteList.route,
        Screen.Achievements.route,
        Screen.Analytics.route,
        Screen.LearningAnalytics.route,
        Screen.DailyBrowse.createRoute(LocalDate.now().toString()),
        Screen.PublicProfile.createRoute("smoke"),
        Screen.Plaza.route,
        Screen.Leaderboard.route,
        Screen.Challenge.route,
        Screen.ChallengeAccept.createRoute("smoke"),
        Screen.ChallengePlay.createRoute("smoke"),
        Screen.StudyGroup.route,
        Screen.ConjugationDrill.createRoute("N5"),
        Screen.WordNetwork.createRoute(1L),
        Screen.RelationTable.route,
        Screen.PdfExport.route,
        Screen.Listen.route,
        Screen.ListenArticles.route,
        Screen.ListenPlayer.route,
        Screen.ListenBookDetail.route,
        Screen.QbankHome.route,
        Screen.QbankBank.createRoute("n5"),
        Screen.QbankPractice.route,
        Screen.QbankResult.route,
        Screen.QbankReviewBanks.createRoute("DUE"),
        Screen.QbankNotes.route,
        Screen.QbankPaperReview.createRoute(1),
        Screen.Ask.route,
        Screen.Writing.route,
        Screen.GrammarLibrary.route,
        Screen.GrammarDetail.createRoute(1),
        Screen.GrammarStudy.route,
        Screen.GrammarPointStudy.createRoute(2248, "learn"),
        Screen.GrammarPointStudy.createRoute(2248, "replay"),
        Screen.GrammarPointStudy.createRoute(2248, "practice"),
        Screen.GrammarCluster.createRoute(1000),
        Screen.GrammarClusterDrill.createRoute(1000),
        Screen.ReportCenter.route,
        Screen.Onboarding.route,
        Screen.LearningGuide.route,
        Screen.AudioFeatureGuide.route,
        Screen.Home.route,
    )
}
