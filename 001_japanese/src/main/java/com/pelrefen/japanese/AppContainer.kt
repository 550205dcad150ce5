/*
 * Builds the app's whole object graph in one place and keeps the most recently built container as
 * a global instance. The constructor sets up one shared HTTP client and API, then creates the
 * services in dependency order. Many of them read the same "settings" key-value store or the same
 * database. After construction, start() runs the cold-start work, onForeground and onBackground
 * follow the app lifecycle, and requestSyncSoon schedules a throttled upload after local changes.
 * All background work is launched on applicationScope, and lazy members are only built when first
 * read.
 */
package com.pelrefen.japanese

import com.pelrefen.japanese.config.PromotionConfig
import com.pelrefen.japanese.data.api.ApiService
import com.pelrefen.japanese.data.api.DeviceRevocationInterceptor
import com.pelrefen.japanese.data.api.SyncService
import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.exam.LocalGrammarSource
import com.pelrefen.japanese.data.listen.AppSurfaceRepository
import com.pelrefen.japanese.data.repository.MetricsStore
import com.pelrefen.japanese.data.repository.WordRepository
import com.pelrefen.japanese.domain.algorithm.ReviewAlgorithm
import com.pelrefen.japanese.platform.AppConfig
import com.pelrefen.japanese.platform.AppToast
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.platform.PlatformActions
import com.pelrefen.japanese.platform.PlatformContext
import com.pelrefen.japanese.platform.PlatformServices
import com.pelrefen.japanese.service.StudyActivityClock
import com.pelrefen.japanese.service.AchievementService
import com.pelrefen.japanese.service.AudioService
import com.pelrefen.japanese.service.AuthService
import com.pelrefen.japanese.service.CrashReportStore
import com.pelrefen.japanese.service.DailyTrapService
import com.pelrefen.japanese.service.ExperimentService
import com.pelrefen.japanese.service.FeatureDiscovery
import com.pelrefen.japanese.service.FuriganaAligner
import com.pelrefen.japanese.service.MissionService
import com.pelrefen.japanese.service.NotificationService
import com.pelrefen.japanese.service.OcrService
import com.pelrefen.japanese.service.OnboardingTaskService
import com.pelrefen.japanese.service.SessionRecorder
import com.pelrefen.japanese.service.StoreService
import com.pelrefen.japanese.service.StreakRevivalService
import com.pelrefen.japanese.service.StreakRevivalStore
import com.pelrefen.japanese.service.WordDatabaseUpdater
import com.pelrefen.japanese.service.WordLookupService
import com.pelrefen.japanese.service.announcement.AnnouncementService
import com.pelrefen.japanese.service.transcribe.AudioImportInbox
import com.pelrefen.japanese.service.transcribe.AudioTranscriptStore
import com.pelrefen.japanese.service.transcribe.AudioTranscriptionService
import com.pelrefen.japanese.service.transcribe.AudioTranscriptionSession

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Manual DI container; the most recently constructed one is exposed as [instance].
 */
class AppContainer(
    val context: PlatformContext,
    val platform: PlatformServices,
    val database: AppDatabase = AppDatabase.getInstance(context),
) {
    /**
     * Both values are milliseconds: a 30-second throttle window and a 2-second minimum wait, used
     * only by requestSyncSoon.
     */
    companion object {
        const val SYNC_SOON_THROTTLE_MS = 30_000L
        const val SYNC_SOON_MIN_DELAY_MS = 2_000L

        /**
         * This is reassigned by every construction, so the last container built wins. Reading it
         * before any container exists throws UninitializedPropertyAccessException.
         */
        lateinit var instance: AppContainer
            private set

        /**
         * Lets callers check whether instance has been assigned before reading it.
         */
        val isInitialized: Boolean get() = ::instance.isInitialized
    }

    /**
     * The SupervisorJob means a failing child coroutine does not cancel its siblings. Nothing in
     * this class cancels the scope, so it lives as long as the container.
     */
    val applicationScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val apiService: ApiService
    val wordRepository: WordRepository
    val sessionRecorder: SessionRecorder
    val missionService: MissionService
    val achievementService: AchievementService
    val audioService: AudioService
    val authService: AuthService
    val notificationService: NotificationService
    val onboardingTasks: OnboardingTaskService
    val syncService: SyncService
    val wordDatabaseUpdater: WordDatabaseUpdater
    val storeService: StoreService
    val ocrService: OcrService
    val wordLookupService: WordLookupService
    val dailyTrapService: DailyTrapService
    val streakRevivalService: StreakRevivalService
    val crashReports: CrashReportStore
    val metricsStore: MetricsStore
    val experiments: ExperimentService

    /** 新功能发现引导状态（惰性初始化）。 */
    val featureDiscovery: FeatureDiscovery by lazy { FeatureDiscovery(prefs("settings")) }

    /** 公告服务：冷启动与回前台时触发（惰性初始化）。 */
    val announcements: AnnouncementService by lazy { AnnouncementService(this) }

    /**
     * 「听写分析」会话，应用生命周期内共享一份（惰性初始化）。
     * 编排 [AudioImportInbox]、[AudioTranscriptStore]（持久化到 audio_transcripts.json）与
     * [AudioTranscriptionService]，运行在应用级 [applicationScope] 中；使用时标记功能已用过。
     */
    val audioTranscription: AudioTranscriptionSession by lazy {
        // This runs on the first read of audioTranscription. The cache-directory lambda is only
        // evaluated when the inbox calls it.
        AudioTranscriptionSession(
            inbox = AudioImportInbox(stagingFolder = { File(context.cacheDir, "AudioImports") }, notify = { AppToast.show(it) }),
            store = AudioTranscriptStore(file = File(context.filesDir, "audio_transcripts.json")),
            service = AudioTranscriptionService(transcriber = platform.audioTranscriber),
            scope = applicationScope,
            onTranscribed = { featureDiscovery.markUsed() },
        )
    }

    // requestSyncSoon 的去抖：距上次上传不足 30s 时推迟到满 30s，且至少延迟 2s；
    // 已有待执行的任务时不再重复排队。
    private var syncSoonJob: Job? = null

    /**
     * It is written inside a coroutine on a Default-dispatcher thread and read by whichever thread
     * calls requestSyncSoon, so writes must be visible across threads. The value 0 means no upload
     * has happened yet.
     */
    @Volatile
    private var lastSyncSoonAt: Long = 0L

    init {
        // Assigned before any service is built, so the global points at this container while its
        // fields below are still being set.
        instance = this
        // These must be set before the logging interceptor below reads AppConfig.debug.
        AppConfig.versionName = context.appVersionName
        AppConfig.debug = context.isDebug

        // 请求未带 X-Client-Type 时补上本端类型；DeviceRevocationInterceptor 回调
        // handleDeviceRevoked()。authService 在此之后才构造，这里用可空引用，
        // 构造完成后再赋值（回调只在运行期触发）。
        var authRef: AuthService? = null
        // Interceptors run in the order they are added. The client-type header is attached first,
        // so the revocation check and the logger both see the final request.
        val okhttp = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(Interceptor { chain ->
                val req = chain.request()
                // A header the caller already set is kept as it is; only requests without one get
                // context.clientType.
                val next = if (req.header("X-Client-Type") != null) req else
                    req.newBuilder().header("X-Client-Type", context.clientType).build()
                chain.proceed(next)
            })
            .addInterceptor(DeviceRevocationInterceptor { authRef?.handleDeviceRevoked() })
            .addInterceptor(
                HttpLoggingInterceptor().apply {
                    // The level is chosen once, at build time. Changing AppConfig.debug later does
                    // not change logging for this client.
                    level = if (AppConfig.debug)
                        HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
                }
            )
            .build()

        // Retrofit needs a base URL that ends in '/'. Trimming and re-appending makes it exactly
        // one, so "api//" and "api" both become "api/".
        apiService = Retrofit.Builder()
            .baseUrl(AppConfig.adminApiUrl.trimEnd('/') + "/")
            .client(okhttp)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)

        // Both lambdas re-read settings on every call, so setting changes apply without rebuilding
        // the repository. The speed gate defaults to off with 2000 ms, and a missing algorithm
        // value passes null to fromRawValue.
        wordRepository = WordRepository(
            database,
            {
                val p = context.prefs("settings")
                p.getBoolean("speed_gate_enabled", false) to p.getInt("speed_threshold_ms", 2000)
            },
            {
                ReviewAlgorithm
                    .fromRawValue(context.prefs("settings").getString("review_algorithm", null))
            },
        )

        sessionRecorder = SessionRecorder(database)
        // daily_words 及其一次性回填要先于第一条 review_log 写入，否则回填会把首个答题算成已计数。
        runBlocking { sessionRecorder.dailyWords.ensureTable() }
        missionService = MissionService(database)
        achievementService = AchievementService(context)
        audioService = AudioService(context, platform.createAudioPlayer(), platform.createTts())

        // Filling authRef here connects the revocation callback; a request that is revoked before
        // this point finds null and does nothing.
        authService = AuthService(context, apiService).also { authRef = it }
        // The device and user IDs are looked up lazily, each time the store needs them, not
        // captured now.
        crashReports = CrashReportStore(context, apiService, { authService.deviceIdentifier }, { authService.currentUserId })
        // These receive the container while fields assigned further down, such as syncService and
        // storeService, are still unset.
        notificationService = platform.createNotificationService(this)
        onboardingTasks = OnboardingTaskService(this)

        syncService = SyncService(
            db = database,
            apiService = apiService,
            authService = authService,
            prefs = context.prefs("settings"),
        )

        metricsStore = MetricsStore(database)
        // The ID lambda uses the user ID when there is one and falls back to the device identifier
        // when it is null.
        experiments = ExperimentService(
            context.prefs("settings"),
            database.exposureLogDao(),
            apiService,
            applicationScope,
            { authService.accessToken },
            { authService.currentUserId ?: authService.deviceIdentifier },
        )
        wordDatabaseUpdater = WordDatabaseUpdater(context, apiService)

        storeService = platform.createStoreService(this)
        ocrService = OcrService(platform.ocr)
        wordLookupService = WordLookupService(this)
        StreakRevivalStore.load(context)
        dailyTrapService = DailyTrapService(context)
        streakRevivalService = StreakRevivalService(context)
    }

    val actions: PlatformActions get() = platform.actions

    val cacheDir: File get() = context.cacheDir
    val filesDir: File get() = context.filesDir

    fun prefs(name: String): KeyValueStore = context.prefs(name)

    // ── Lifecycle ────────────────────────────────────────────────────────────

    /** 把词库的汉字→读法对装进 [FuriganaAligner]。
     *  `kanjiReadingPairs()` 是 suspend 查询，所以放到 [applicationScope] 里后台执行；
     *  查询失败时装入空词库。 */
    private fun installFuriganaLexicon() {
        // This is launched, so start() returns before the lexicon is installed. Any exception from
        // the query ends in an empty lexicon instead of a crash.
        applicationScope.launch {
            val pairs = runCatching { database.wordDao().kanjiReadingPairs() }.getOrDefault(emptyList())
            FuriganaAligner.installLexicon(pairs.map { it.kanji to it.kana })
        }
    }

    /**
     * Each call adds another settings change listener, so repeated calls would multiply the
     * grammar re-checks.
     */
    fun start() {
        // 按设置项 debug_unlock_pro 决定测试用的 Pro 解锁状态。
        PromotionConfig.setProUnlockedForTesting(
            context.prefs("settings").getBoolean("debug_unlock_pro", false),
        )
        installFuriganaLexicon()
        // Reading announcements here builds the lazy service on the cold-start path.
        announcements.onColdStart()
        // 先读本地缓存，再异步刷新。
        AppSurfaceRepository.loadCache(context)
        applicationScope.launch { AppSurfaceRepository.refresh(context) }
        // 后台检查本地语法题库是否覆盖学习者，结果交给 AppSurfaceRepository；
        // 重新检查前先取消上一次未完成的检查。
        var grammarInventoryJob: kotlinx.coroutines.Job? = null
        // This local function captures grammarInventoryJob. Cancelling the previous check first
        // means a stale, slower check cannot overwrite a newer result.
        fun refreshLocalGrammarInventory() {
            grammarInventoryJob?.cancel()
            grammarInventoryJob = applicationScope.launch {
                AppSurfaceRepository.setLocalGrammarAvailable(
                    LocalGrammarSource(database).coversLearner(),
                )
            }
        }
        refreshLocalGrammarInventory()
        // 设置中 jlpt_target 变化（或 key 为 null）时重新检查。
        prefs("settings").addChangeListener { key ->
            if (key == null || key == "jlpt_target") refreshLocalGrammarInventory()
        }
        // 先按本地配置分桶，拉取远端实验配置后再重新分桶。
        experiments.assignAll()
        // Both steps run in order in one coroutine, so the second assignAll sees the fetched
        // remote config; the synchronous assignAll above covers the time until then.
        applicationScope.launch {
            experiments.refreshRemote()
            experiments.assignAll()
        }
        // 录音转写功能引导：每次启动登记一次（引导完成、平台支持、是否已用过）。
        featureDiscovery.recordLaunch(
            onboardingComplete = prefs("app_prefs").getBoolean("onboarding_complete", false),
            supported = platform.audioTranscriber.isSupported,
            alreadyUsed = audioTranscription.store.transcripts.value.isNotEmpty(),
        )
        // 每日谜题、连续复活活动与词库更新检查都在后台进行；词库检查自带 24 小时节流。
        applicationScope.launch { dailyTrapService.loadToday() }
        applicationScope.launch { streakRevivalService.refresh() }
        applicationScope.launch { wordDatabaseUpdater.checkAndUpdate() }
        // Widgets are drawn from local data first, even when logged out. The second refresh shows
        // the result of the sync.
        applicationScope.launch {
            platform.widgets.refreshFromDatabase()
            if (!authService.isLoggedIn) return@launch
            syncService.fullSync()
            platform.widgets.refreshFromDatabase()
        }
    }
    fun onForeground() {
        StudyActivityClock.shared.markActive()
        // 回前台重新分桶；出错时不影响下方的刷新。
        runCatching { experiments.assignAll() }
        applicationScope.launch { AppSurfaceRepository.refresh(context) }
        announcements.onForeground()
        applicationScope.launch {
            if (!authService.isLoggedIn) return@launch
            syncService.fullSync()
            platform.widgets.refreshFromDatabase()
        }
    }
    /**
     * Returns the Job so the caller can wait for the upload; when logged out, the Job completes
     * without uploading.
     */
    fun onBackground(): Job {
        StudyActivityClock.shared.markInactive()
        return applicationScope.launch {
            if (authService.isLoggedIn) syncService.uploadLatest()
        }
    }

    // 已登录时稍后上传本机变更；按 SYNC_SOON_THROTTLE_MS 节流，至少等待 SYNC_SOON_MIN_DELAY_MS。
    fun requestSyncSoon() {
        if (!authService.isLoggedIn) return
        // While a scheduled upload is waiting or running, further requests are ignored rather than
        // queued.
        if (syncSoonJob?.isActive == true) return
        val now = System.currentTimeMillis()
        // For example, with the last upload at t=100000 and a request at t=110000,
        // 100000+30000-110000 = 20000 ms, so the wait is 20 s. A request at t=140000 gives -10000,
        // which is raised to 2000. The first request, with lastSyncSoonAt = 0, always waits 2000.
        val remaining = (lastSyncSoonAt + SYNC_SOON_THROTTLE_MS - now)
            .coerceIn(SYNC_SOON_MIN_DELAY_MS, SYNC_SOON_THROTTLE_MS)
        syncSoonJob = applicationScope.launch {
            delay(remaining)
            // The timestamp is taken after the delay, just before uploading, so the next 30-second
            // window counts from when this upload starts.
            lastSyncSoonAt = System.currentTimeMillis()
            syncService.uploadLatest()
        }
    }
}
