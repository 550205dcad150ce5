/*
 * Every NavHost destination of the app. A destination without arguments is an object whose route is
 * its fixed string. A destination with arguments keeps its route pattern in route (placeholders in
 * braces, as the NavHost registers it) and builds a concrete route with createRoute. Argument
 * values are read back in AppNavigation through NavArgs (stringArg / longArg).
 */
package com.pelrefen.japanese.ui.navigation

sealed class Screen(val route: String) {
    // —— 底栏 / 首页 ——
    object Home : Screen("home")
    object Library : Screen("library")
    object Stats : Screen("stats")
    object Profile : Screen("profile")
    object Onboarding : Screen("onboarding")
    object PracticeHub : Screen("practice_hub")
    object Triage : Screen("triage")

    // —— 学习 ——
    object Study : Screen("study/{level}/{mode}") {
        /** [modeRaw] 为 StudyMode.rawValue，如「经典模式」。 */
        fun createRoute(level: String, modeRaw: String) = "study/$level/$modeRaw"
    }
    object StudyWords : Screen("study_words?ids={ids}") {
        fun createRoute(ids: List<Long>) = "study_words?ids=${ids.joinToString(",")}"
    }
    object TestWords : Screen("test_words?ids={ids}") {
        fun createRoute(ids: List<Long>) = "test_words?ids=${ids.joinToString(",")}"
    }
    object Review : Screen("review/{level}") {
        fun createRoute(level: String) = "review/$level"
    }
    object StudyResume : Screen("study_resume")
    object MistakeReview : Screen("mistake_review")
    object PlacementTest : Screen("placement_test")
    object ConjugationDrill : Screen("conjugation_drill/{level}") {
        fun createRoute(level: String) = "conjugation_drill/$level"
    }
    object ShadowReading : Screen("shadow_reading")
    object ShadowReadingExample : Screen("shadow_reading/{wordId}/{exampleId}") {
        fun createRoute(wordId: Long, exampleId: Long) = "shadow_reading/$wordId/$exampleId"
    }
    object ListeningQuiz : Screen("listening_quiz")
    object Dictation : Screen("dictation")
    object Writing : Screen("writing")
    object Story : Screen("story")

    // —— 词库 ——
    object WordDetail : Screen("word/{id}") {
        fun createRoute(id: Long) = "word/$id"
    }
    object LevelWords : Screen("level_words/{level}") {
        fun createRoute(level: String) = "level_words/$level"
    }
    object PackDetail : Screen("pack/{id}") {
        fun createRoute(id: Long) = "pack/$id"
    }
    object WordListDetail : Screen("word_list/{id}") {
        fun createRoute(id: Long) = "word_list/$id"
    }
    object WordNetwork : Screen("word_network/{id}") {
        fun createRoute(id: Long) = "word_network/$id"
    }
    object RelationTable : Screen("relation_table")
    object Browse : Screen("browse")
    object DailyBrowse : Screen("daily_browse/{date}") {
        /** [isoDate] 形如 2026-01-31。 */
        fun createRoute(isoDate: String) = "daily_browse/$isoDate"
    }
    object CsvImport : Screen("csv_import")
    object NotesList : Screen("notes_list")
    object PdfExport : Screen("pdf_export")

    // —— 场景短句 ——
    object ScenePhrases : Screen("scene_phrases")
    object ScenePhrasePractice : Screen("scene_phrase_practice/{lessonId}") {
        /** [lessonId] 为课程 id，或 "due" 表示到期复习。 */
        fun createRoute(lessonId: String) = "scene_phrase_practice/$lessonId"
    }

    // —— 工具 ——
    object Reading : Screen("reading")
    object TextExtractor : Screen("text_extractor")
    object Ocr : Screen("ocr")
    object AudioTranscribe : Screen("audio_transcribe")
    object AudioTranscriptDetail : Screen("audio_transcript/{id}") {
        fun createRoute(id: String) = "audio_transcript/$id"
    }
    object Ask : Screen("ask")

    // —— 考试 / 题库 ——
    object JlptMockExam : Screen("jlpt_mock_exam")
    object QbankHome : Screen("qbank")
    object QbankBank : Screen("qbank_bank/{bankId}") {
        fun createRoute(bankId: String) = "qbank_bank/$bankId"
    }
    object QbankPractice : Screen("qbank_practice")
    object QbankResult : Screen("qbank_result")
    object QbankReviewBanks : Screen("qbank_review_banks/{filter}") {
        fun createRoute(filter: String) = "qbank_review_banks/$filter"
    }
    object QbankNotes : Screen("qbank_notes")
    object QbankPaperReview : Screen("qbank_paper_review/{id}") {
        fun createRoute(id: Int) = "qbank_paper_review/$id"
    }

    // —— 语法 ——
    object GrammarLibrary : Screen("grammar_library")
    object GrammarDetail : Screen("grammar/{id}") {
        fun createRoute(id: Int) = "grammar/$id"
    }
    object GrammarStudy : Screen("grammar_study")
    object GrammarPointStudy : Screen("grammar_point/{id}/{mode}") {
        /** [mode] 为 "learn" / "practice" / "replay"。 */
        fun createRoute(id: Int, mode: String) = "grammar_point/$id/$mode"
    }
    object GrammarCluster : Screen("grammar_cluster/{id}") {
        fun createRoute(id: Int) = "grammar_cluster/$id"
    }
    object GrammarClusterDrill : Screen("grammar_cluster_drill/{id}") {
        fun createRoute(id: Int) = "grammar_cluster_drill/$id"
    }

    // —— 听力 ——
    object Listen : Screen("listen")
    object ListenArticles : Screen("listen_articles")
    object ListenPlayer : Screen("listen_player")
    object ListenBookDetail : Screen("listen_book_detail")

    // —— 社区 ——
    object Plaza : Screen("plaza")
    object Leaderboard : Screen("leaderboard")
    object Challenge : Screen("challenge")
    object ChallengeAccept : Screen("challenge_accept/{recordId}") {
        fun createRoute(recordId: String) = "challenge_accept/$recordId"
    }
    object ChallengePlay : Screen("challenge_play/{id}") {
        fun createRoute(id: String) = "challenge_play/$id"
    }
    object StudyGroup : Screen("study_group")
    object PublicProfile : Screen("public_profile/{userId}") {
        fun createRoute(userId: String) = "public_profile/$userId"
    }
    object SuggestionBoard : Screen("suggestion_board")
    object FollowUs : Screen("follow_us")
    object QuoteList : Screen("quote_list")

    // —— 公告 / 报告 / 统计 ——
    object Announcements : Screen("announcements")
    object AnnouncementDetail : Screen("announcement/{id}") {
        fun createRoute(id: String) = "announcement/$id"
    }
    object ReportCenter : Screen("report_center")
    object Achievements : Screen("achievements")
    object Analytics : Screen("analytics")
    object LearningAnalytics : Screen("learning_analytics")

    // —— 设置 / 说明 ——
    object LearningSettings : Screen("learning_settings")
    object LayoutPresets : Screen("layout_presets")
    object SwipeBindings : Screen("swipe_bindings")
    object WordPushSettings : Screen("word_push_settings")
    object DeviceManagement : Screen("device_management")
    object PrivacyPolicy : Screen("privacy_policy")
    object TermsOfService : Screen("terms_of_service")
    object Feedback : Screen("feedback")
    object LearningGuide : Screen("learning_guide")
    object AudioFeatureGuide : Screen("audio_feature_guide")
}
