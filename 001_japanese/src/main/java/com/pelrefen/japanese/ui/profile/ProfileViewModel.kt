/*
 * Backs the profile screen by keeping one ProfileUiState in a StateFlow and rebuilding it from the
 * "settings" store, repositories and app services. loadData gathers everything in one coroutine
 * and replaces the whole state. Each setter or toggle writes one key to the store and then copies
 * the state with the new value, so the store and the UI stay in step without a reload. Password
 * login, code login and registration all follow the same path: set isAuthLoading, call
 * authService, record authError and return on failure, or run a full sync, refresh the user fields
 * and call loadData on success. The two exports read the repositories, write a temporary file in
 * the cache directory and pass it to saveToDownloads.
 */
package com.pelrefen.japanese.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.api.apiMessage
import com.pelrefen.japanese.domain.model.JLPTLevel
import com.pelrefen.japanese.domain.model.LearningMode
import com.pelrefen.japanese.domain.model.LevelWordCounts
import com.pelrefen.japanese.domain.model.ReviewBatch
import com.pelrefen.japanese.platform.AppToast
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.platform.PdfTextStyle
import com.pelrefen.japanese.platform.PickedImage
import com.pelrefen.japanese.platform.PlatformContext
import com.pelrefen.japanese.platform.createPdfDocument
import com.pelrefen.japanese.service.AppUser
import com.pelrefen.japanese.service.AuthService
import com.pelrefen.japanese.service.RetentionMetrics
import com.pelrefen.japanese.ui.settings.CustomizationPrefs
import java.io.File
import kotlin.math.ceil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ProfileViewModel : ViewModel() {

    private val app = AppContainer.instance
    private val authService = app.authService
    private val achievementService = app.achievementService
    private val sessionRecorder = app.sessionRecorder
    private val wordRepo = app.wordRepository

    /**
     * Every preference here goes through this one store, so each key string used in loadData must
     * match the one its setter or toggle writes.
     */
    private val prefs: KeyValueStore = app.prefs("settings")

    /**
     * Only this class writes the mutable flow. Observers get the read-only view below.
     */
    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    init {
        // loadData and the isPro collector run as separate coroutines, so whichever writes last
        // decides the isPro value the screen shows.
        loadData()

        viewModelScope.launch {
            // Each emission of isPro overrides that field, including the value loadData set
            // from checkProStatus, and re-reads hasPurchasedPro (ProUserCollector).
            app.storeService.isPro.collect(ProUserCollector(this@ProfileViewModel))
        }

        viewModelScope.launch {
            // 会话在别处被清掉（如本设备被踢下线）时重读一次，我的 不再显示账号。
            authService.currentUser.collect { if (it == null && _uiState.value.isLoggedIn) loadData() }
        }
    }

    /**
     * Writes each Boolean a flow emits into the profile UI state as the pro-user flag.
     */
    private class ProUserCollector(private val viewModel: ProfileViewModel) : FlowCollector<Boolean> {
        override suspend fun emit(value: Boolean) {
            // Copying the current state keeps its other fields, and the purchased flag is re-read from
            // the store service on every emission.
            viewModel._uiState.value = viewModel._uiState.value.copy(
                isPro = value,
                hasPurchasedPro = viewModel.app.storeService.hasPurchased
            )
        }
    }

    /**
     * Builds a brand-new ProfileUiState instead of copying the old one. Any field not passed
     * below, such as showTimePicker, isAuthLoading or authError, goes back to its default on
     * every call.
     */
    fun loadData() {
        viewModelScope.launch {
            val achievements = achievementService.getAllAchievements()

            // The user is read once as a snapshot; init calls loadData again when the session is
            // cleared elsewhere.
            val user = authService.currentUser.value

            // 本地掌握计算走 RetentionMetrics：第二个参数传 0。
            val allProgress = wordRepo.getAllProgress()
            val retention = RetentionMetrics.compute(
                allProgress,
                0,
                app.metricsStore.lastVerdictWrongContentIds(),
            )
            // Of the retention result, only predictedSolid and solidIds are used.
            val predicted = retention.predictedSolid

            val streak = sessionRecorder.computeCurrentStreak()
            val maxStreak = sessionRecorder.computeMaxStreak()
            val totalMinutes = sessionRecorder.getTotalStudyMinutes()
            val dailyTarget = prefs.getInt("daily_target", 20)
            val dailyReviewTarget = prefs.getInt("daily_review_target", 0)
            // The batch size is clamped when read as well as when written, so an out-of-range
            // stored value is brought into ReviewBatch's range before it reaches the UI.
            val reviewBatchSize = ReviewBatch.clamp(prefs.getInt("review_batch_size", 30))
            val studyMinutesTarget = prefs.getInt("daily_study_minutes_target", 5)
            val reminderTime = prefs.getString("reminder_time", "08:00") ?: "08:00"
            // Parses the "HH:mm" string with fallbacks. "7:30" gives 7 and 30, while "ab:cd" gives
            // 8 and 0 because toIntOrNull returns null. The raw string is kept unchanged in
            // reminderTime.
            val reminderParts = reminderTime.split(":")
            val reminderHour = reminderParts.getOrNull(0)?.toIntOrNull() ?: 8
            val reminderMinute = reminderParts.getOrNull(1)?.toIntOrNull() ?: 0
            val showRomaji = prefs.getBoolean("show_romaji", true)
            val autoPlay = prefs.getBoolean("auto_play", true)
            val showStroke = prefs.getBoolean("show_stroke", true)
            val learningModeRaw = prefs.getString("learning_mode", LearningMode.BRAIN.rawValue)
            // The stored raw string is mapped back to a LearningMode. LearningMode.fromRawValue
            // decides how unknown values are handled.
            val learningMode = LearningMode.fromRawValue(learningModeRaw)
            val notificationEnabled = prefs.getBoolean("notification_enabled", false)
            val wordPushEnabled = prefs.getBoolean("word_push_enabled", false)
            // The word-push defaults together mean one word every 120 minutes between 08:00 and
            // 22:00 in "mixed" mode, until the user stores other values.
            val wordPushIntervalMinutes = prefs.getInt("word_push_interval_minutes", 120)
            val wordPushStartHour = prefs.getInt("word_push_start_hour", 8)
            val wordPushStartMinute = prefs.getInt("word_push_start_minute", 0)
            val wordPushEndHour = prefs.getInt("word_push_end_hour", 22)
            val wordPushEndMinute = prefs.getInt("word_push_end_minute", 0)
            val wordPushCount = prefs.getInt("word_push_count", 1)
            val wordPushMode = prefs.getString("word_push_mode", "mixed") ?: "mixed"
            // This level code drives learnedCountForLevel here and, later, the estimate in
            // getEstimatedCompletionText.
            val target = prefs.getString("jlpt_target", "N5") ?: "N5"
            // 目标等级下已学的词数
            val learnedCount = wordRepo.getLearnedCountByLevel(target)
            // 预热各等级词数缓存，失败不影响页面
            runCatching { LevelWordCounts.warmUp() }
            val appVersion = "银妆日语 v" + app.context.appVersionName

            // A single assignment publishes every field at once, so observers never see a
            // half-loaded state. It also clears isLoading and avatarError.
            _uiState.value = ProfileUiState(
                user = user,
                displayName = authService.displayName,
                isLoggedIn = user != null,
                isPro = app.storeService.checkProStatus(),
                hasPurchasedPro = app.storeService.hasPurchased,
                avatarUrl = user?.avatarUrl,
                localAvatarPath = authService.localAvatarPath(),
                localAvatarVersion = authService.localAvatarLastModified(),
                isLoading = false,
                avatarError = null,
                achievements = achievements,
                unlockedCount = achievementService.unlockedCount(),
                totalMastered = predicted,
                solidIds = retention.solidIds,
                currentStreak = streak,
                maxStreak = maxStreak,
                totalStudyMinutes = totalMinutes,
                dailyTarget = dailyTarget,
                reviewTarget = dailyReviewTarget,
                reviewBatchSize = reviewBatchSize,
                studyMinutesTarget = studyMinutesTarget,
                reminderTime = reminderTime,
                reminderHour = reminderHour,
                reminderMinute = reminderMinute,
                showRomaji = showRomaji,
                autoPlay = autoPlay,
                showStroke = showStroke,
                learningMode = learningMode,
                notificationEnabled = notificationEnabled,
                wordPushEnabled = wordPushEnabled,
                wordPushIntervalMinutes = wordPushIntervalMinutes,
                wordPushStartHour = wordPushStartHour,
                wordPushStartMinute = wordPushStartMinute,
                wordPushEndHour = wordPushEndHour,
                wordPushEndMinute = wordPushEndMinute,
                wordPushCount = wordPushCount,
                wordPushMode = wordPushMode,
                jlptTarget = target,
                learnedCountForLevel = learnedCount,
                appVersion = appVersion,
            )
        }
    }

    /**
     * The target is stored as given, with no range check. The state copy mirrors the stored value.
     */
    fun setDailyTarget(target: Int) {
        prefs.edit().putInt("daily_target", target).apply()
        _uiState.value = _uiState.value.copy(dailyTarget = target)
    }

    fun setReviewTarget(target: Int) {
        prefs.edit().putInt("daily_review_target", target).apply()
        _uiState.value = _uiState.value.copy(reviewTarget = target)
    }

    /**
     * Clamping before storing means the store and the UI always hold the same clamped value.
     */
    fun setReviewBatchSize(size: Int) {
        val clamped = ReviewBatch.clamp(size)
        prefs.edit().putInt("review_batch_size", clamped).apply()
        _uiState.value = _uiState.value.copy(reviewBatchSize = clamped)
    }

    fun setStudyMinutesTarget(target: Int) {
        prefs.edit().putInt("daily_study_minutes_target", target).apply()
        _uiState.value = _uiState.value.copy(studyMinutesTarget = target)
    }

    /**
     * The learned count depends on the target level, so loadData runs again. The immediate copy
     * shows the new level before that reload finishes.
     */
    fun setJlptTarget(level: String) {
        prefs.edit().putString("jlpt_target", level).apply()
        _uiState.value = _uiState.value.copy(jlptTarget = level)
        loadData()
    }

    fun setLearningMode(mode: LearningMode) {
        prefs.edit().putString("learning_mode", mode.rawValue).apply()
        _uiState.value = _uiState.value.copy(learningMode = mode)
    }

    /** 接受 "HH:mm" 字符串。 */
    fun setReminderTime(time: String) {
        prefs.edit().putString("reminder_time", time).apply()
        _uiState.value = _uiState.value.copy(reminderTime = time)
        // Rescheduling happens only when the string splits into exactly two parts. "21:05"
        // schedules 21:05, while "2105" is stored but schedules nothing. This runs whatever
        // notificationEnabled is, and it leaves reminderHour and reminderMinute unchanged.
        val parts = time.split(":")
        if (parts.size == 2) {
            app.notificationService.scheduleDailyReminder(parts[0].toInt(), parts[1].toInt())
        }
    }

    fun toggleRomaji() {
        // Each toggle flips the value the UI currently shows, not a fresh read from the store.
        val current = _uiState.value
        val newVal = !current.showRomaji
        prefs.edit().putBoolean("show_romaji", newVal).apply()
        _uiState.value = current.copy(showRomaji = newVal)
    }

    fun toggleAutoPlay() {
        val current = _uiState.value
        val newVal = !current.autoPlay
        prefs.edit().putBoolean("auto_play", newVal).apply()
        _uiState.value = current.copy(autoPlay = newVal)
    }

    fun toggleStroke() {
        val current = _uiState.value
        val newVal = !current.showStroke
        prefs.edit().putBoolean("show_stroke", newVal).apply()
        _uiState.value = current.copy(showStroke = newVal)
    }

    fun toggleNotification() {
        val current = _uiState.value
        val newVal = !current.notificationEnabled
        prefs.edit().putBoolean("notification_enabled", newVal).apply()
        _uiState.value = current.copy(notificationEnabled = newVal)

        // On enabling, the hour and minute are parsed from the state's reminderTime with the same
        // 8:00 fallbacks as loadData. On disabling, the daily reminder is cancelled.
        if (newVal) {
            val timeParts = current.reminderTime.split(":")
            val hour = timeParts.getOrNull(0)?.toIntOrNull() ?: 8
            val minute = timeParts.getOrNull(1)?.toIntOrNull() ?: 0
            app.notificationService.scheduleDailyReminder(hour, minute)
        } else {
            app.notificationService.cancelDailyReminder()
        }
    }

    fun toggleWordPush() {
        val current = _uiState.value
        val newVal = !current.wordPushEnabled
        prefs.edit().putBoolean("word_push_enabled", newVal).apply()
        _uiState.value = current.copy(wordPushEnabled = newVal)

        // Scheduling uses the word-push parameters already in the state. Nothing in this class
        // changes them, so they are the values loaded by loadData.
        if (newVal) {
            app.notificationService.scheduleWordPushReminder(
                intervalMinutes = current.wordPushIntervalMinutes,
                startHour = current.wordPushStartHour,
                startMinute = current.wordPushStartMinute,
                endHour = current.wordPushEndHour,
                endMinute = current.wordPushEndMinute,
                count = current.wordPushCount,
                modeRawValue = current.wordPushMode,
            )
        } else {
            app.notificationService.cancelWordPushReminder()
        }
    }

    /**
     * The summary is computed on demand from the last emitted state and is never stored.
     */
    fun wordPushSummary(): String {
        val current = _uiState.value
        return CustomizationPrefs.formatWordPushSummary(
            current.wordPushIntervalMinutes,
            current.wordPushStartHour,
            current.wordPushStartMinute,
            current.wordPushEndHour,
            current.wordPushEndMinute,
            current.wordPushCount,
        )
    }

    /**
     * Picker visibility lives only in the UI state and is never persisted.
     */
    fun showTimePicker() {
        _uiState.value = _uiState.value.copy(showTimePicker = true)
    }

    fun dismissTimePicker() {
        _uiState.value = _uiState.value.copy(showTimePicker = false)
    }

    fun setReminderTimeFromPicker(hour: Int, minute: Int) {
        // Padding makes the stored string fit the "HH:mm" shape that loadData and
        // toggleNotification parse. For example, 7 and 5 become "07:05".
        val hh = hour.toString().padStart(2, '0')
        val mm = minute.toString().padStart(2, '0')
        val newTime = "$hh:$mm"
        prefs.edit().putString("reminder_time", newTime).apply()
        // One update sets the time fields and closes the picker together.
        _uiState.value = _uiState.value.copy(
            reminderTime = newTime,
            reminderHour = hour,
            reminderMinute = minute,
            showTimePicker = false,
        )
        // The reminder is scheduled here whatever notificationEnabled is.
        app.notificationService.scheduleDailyReminder(hour, minute)
    }

    /** 改名：本地先落、UI 立刻反映，已登录再在后台调用 authService.updateDisplayName（不阻塞交互）。 */
    fun updateDisplayName(name: String) {
        val trimmed = name.trim()
        // Blank input is rejected before any write. For example, "   " trims to "" and the method
        // returns with nothing changed.
        if (trimmed.isBlank()) return
        authService.updateDisplayNameLocally(trimmed)
        _uiState.value = _uiState.value.copy(displayName = trimmed)
        if (authService.isLoggedIn) {
            viewModelScope.launch {
                // runCatching swallows any server failure, so the local name set above stays even
                // if the remote update fails.
                runCatching { authService.updateDisplayName(trimmed) }
            }
        }
    }

    fun logout() {
        // displayName is re-read from authService after logout instead of being cleared. The local
        // avatar fields are left as they are.
        authService.logout()
        _uiState.value = _uiState.value.copy(
            user = null, displayName = authService.displayName, isLoggedIn = false, avatarUrl = null
        )
    }

    /**
     * Suspends until login and any sync finish, then returns authService's Result to the caller
     * unchanged.
     */
    suspend fun login(email: String, password: String): Result<AppUser> {
        _uiState.value = _uiState.value.copy(isAuthLoading = true, authError = null)
        val result = authService.login(email, password)
        result.onFailure { err ->
            _uiState.value = _uiState.value.copy(
                isAuthLoading = false,
                authError = err.apiMessage("登录失败，请稍后再试")
            )
            // Result.onFailure is inline, so this return exits login itself and skips the sync and
            // state refresh below.
            return result
        }
        // fullSync is awaited before the state update, so isAuthLoading stays true for the whole
        // sync.
        app.syncService.fullSync()
        // The result cannot be a failure here because that case returned above. getOrNull
        // therefore yields the logged-in user.
        val user = result.getOrNull()
        _uiState.value = _uiState.value.copy(
            user = user,
            displayName = authService.displayName,
            isLoggedIn = true,
            avatarUrl = user?.avatarUrl,
            localAvatarPath = authService.localAvatarPath(),
            localAvatarVersion = authService.localAvatarLastModified(),
            isAuthLoading = false,
            authError = null,
        )
        // Reloads so that progress, streaks and settings brought in by the sync appear in the
        // state.
        loadData()
        return result
    }

    /**
     * 发验证码：失败时经 [AuthService.CodeSendOutcome.Failed] 的文案写入 authError 并返回 null。
     */
    suspend fun sendLoginCode(
        channel: AuthService.CodeChannel,
        target: String,
    ): AuthService.CodeSendOutcome.Sent? {
        _uiState.value = _uiState.value.copy(isAuthLoading = true, authError = null)
        // The when covers both outcomes, and isAuthLoading is cleared on each branch.
        return when (val outcome = authService.sendLoginCode(channel, target)) {
            is AuthService.CodeSendOutcome.Sent -> {
                _uiState.value = _uiState.value.copy(isAuthLoading = false, authError = null)
                outcome
            }
            is AuthService.CodeSendOutcome.Failed -> {
                _uiState.value = _uiState.value.copy(isAuthLoading = false, authError = outcome.message)
                null
            }
        }
    }

    /** 校验验证码登录：成功后返回 server 的 AppUser，并立刻触发全量同步对齐设备数据。 */
    suspend fun loginWithCode(channel: AuthService.CodeChannel, target: String, code: String): Result<AppUser> {
        _uiState.value = _uiState.value.copy(isAuthLoading = true, authError = null)
        val result = authService.loginWithCode(channel, target, code)
        // Unlike login and register, the error text here comes from err.message with a fixed
        // fallback, not from apiMessage.
        result.onFailure { err ->
            _uiState.value = _uiState.value.copy(
                isAuthLoading = false,
                authError = err.message ?: "登录失败，请稍后再试"
            )
            return result
        }
        // Same success path as login: sync, refresh the user fields, then reload.
        app.syncService.fullSync()
        val user = result.getOrNull()
        _uiState.value = _uiState.value.copy(
            user = user,
            displayName = authService.displayName,
            isLoggedIn = true,
            avatarUrl = user?.avatarUrl,
            localAvatarPath = authService.localAvatarPath(),
            localAvatarVersion = authService.localAvatarLastModified(),
            isAuthLoading = false,
            authError = null,
        )
        loadData()
        return result
    }

    suspend fun register(email: String, password: String, displayName: String): Result<AppUser> {
        _uiState.value = _uiState.value.copy(isAuthLoading = true, authError = null)
        // The given displayName goes to register. The name shown afterwards is whatever
        // authService.displayName returns.
        val result = authService.register(email, password, displayName)
        result.onFailure { err ->
            _uiState.value = _uiState.value.copy(
                isAuthLoading = false,
                authError = err.apiMessage("注册失败，请稍后再试")
            )
            // The inline onFailure lets this return leave register before the sync runs.
            return result
        }
        app.syncService.fullSync()
        val user = result.getOrNull()
        _uiState.value = _uiState.value.copy(
            user = user,
            displayName = authService.displayName,
            isLoggedIn = true,
            avatarUrl = user?.avatarUrl,
            localAvatarPath = authService.localAvatarPath(),
            localAvatarVersion = authService.localAvatarLastModified(),
            isAuthLoading = false,
            authError = null,
        )
        loadData()
        return result
    }

    fun clearAuthError() {
        _uiState.value = _uiState.value.copy(authError = null)
    }

    fun restorePurchases(context: PlatformContext) {
        // The restore call is not awaited. Its outcome is read after a fixed 1800 ms delay.
        app.storeService.restorePurchases()
        AppToast.show("正在恢复购买...")
        viewModelScope.launch {
            delay(1800)
            val error = app.storeService.errorMessage.value
            // Pro status takes priority, then any store error message, then the not-found text. So
            // a restored Pro still reports success even if an error was also recorded.
            val message = when {
                app.storeService.checkProStatus() -> "Pro 已恢复"
                !error.isNullOrBlank() -> error
                else -> "没有找到可恢复的 Pro 购买"
            }
            AppToast.show(message)
            // 用 storeService 的最新状态校准 isPro / hasPurchased
            _uiState.value = _uiState.value.copy(
                isPro = app.storeService.checkProStatus(),
                hasPurchasedPro = app.storeService.hasPurchased,
            )
        }
    }

    fun deleteAccount(context: PlatformContext, onDeleted: () -> Unit = {}) {
        viewModelScope.launch {
            // isDeletingAccount is set before the call and cleared on both branches, so the UI can block
            // repeat taps while the call runs.
            _uiState.value = _uiState.value.copy(authError = null, isDeletingAccount = true)
            val result = authService.deleteAccount()
            result.onSuccess {
                // Unlike logout, this also clears the local avatar path and sets its timestamp to
                // 0.
                _uiState.value = _uiState.value.copy(
                    user = null,
                    displayName = authService.displayName,
                    isLoggedIn = false,
                    avatarUrl = null,
                    localAvatarPath = null,
                    localAvatarVersion = 0,
                    isDeletingAccount = false,
                )
                AppToast.show("账号已注销")
                // The callback runs only after the state and toast are updated, and only on
                // success.
                onDeleted()
            }
            result.onFailure { err ->
                _uiState.value = _uiState.value.copy(
                    authError = err.apiMessage("注销账号失败，请稍后再试"),
                    isDeletingAccount = false,
                )
            }
        }
    }

    /** 选择头像：存本地并上传（authService.saveAndUploadAvatar），再更新 UI。 */
    fun updateAvatar(image: PickedImage) {
        viewModelScope.launch {
            // isLoading doubles as the avatar-upload flag, and any previous avatar error is
            // cleared.
            _uiState.value = _uiState.value.copy(isLoading = true, avatarError = null)
            val uploadResult = authService.saveAndUploadAvatar(image)

            // A success that carries a null user keeps the previous user, avatarUrl and login
            // flag. The local avatar path and timestamp are always re-read.
            uploadResult.onSuccess { user ->
                _uiState.value = _uiState.value.copy(
                    user = user ?: _uiState.value.user,
                    displayName = authService.displayName,
                    isLoggedIn = user != null || _uiState.value.isLoggedIn,
                    avatarUrl = user?.avatarUrl ?: _uiState.value.avatarUrl,
                    localAvatarPath = authService.localAvatarPath(),
                    localAvatarVersion = authService.localAvatarLastModified(),
                    isLoading = false,
                    avatarError = null
                )
            }

            // The local avatar fields are re-read on failure too, so whatever saveAndUploadAvatar
            // stored locally still shows next to the error.
            uploadResult.onFailure { err ->
                _uiState.value = _uiState.value.copy(
                    localAvatarPath = authService.localAvatarPath(),
                    localAvatarVersion = authService.localAvatarLastModified(),
                    isLoading = false,
                    avatarError = err.apiMessage("头像上传失败")
                )
            }
        }
    }

    /**
     * Examples: 45 gives "45分", 120 gives "2h", 135 gives "2h15m". Any value below 60, negatives
     * included, takes the first branch.
     */
    fun formatStudyMinutes(minutes: Int): String {
        return when {
            minutes < 60 -> "${minutes}分"
            minutes % 60 == 0 -> "${minutes / 60}h"
            else -> "${minutes / 60}h${minutes % 60}m"
        }
    }

    fun getEstimatedCompletionText(): String {
        val state = _uiState.value
        val dailyTarget = state.dailyTarget
        // A zero or negative daily target gives "" instead of dividing by zero.
        if (dailyTarget <= 0) return ""

        val jlptLevel = JLPTLevel.fromCode(state.jlptTarget) ?: return ""
        // Prefers the count cached by LevelWordCounts, which loadData tries to warm up, and falls
        // back to the level's newWordCount.
        val totalWords = LevelWordCounts.cached(jlptLevel) ?: jlptLevel.newWordCount
        val learnedCount = state.learnedCountForLevel
        // Coercing to zero means learning more words than the total still counts as finished, not
        // as a negative remainder.
        val remainingWords = (totalWords - learnedCount).coerceAtLeast(0)
        if (remainingWords == 0) return "${jlptLevel.code} 全部 $totalWords 词已学完"

        // Example: 800 total, 130 learned and a target of 20 give 670 remaining, and ceil(33.5) =
        // 34 days from today.
        val daysNeeded = ceil(remainingWords.toDouble() / dailyTarget).toInt()
        val cal = java.util.Calendar.getInstance()
        cal.add(java.util.Calendar.DAY_OF_YEAR, daysNeeded)
        val formatter = java.text.SimpleDateFormat("yyyy年M月d日", java.util.Locale.CHINESE)
        val dateStr = formatter.format(cal.time)
        return "${jlptLevel.code} 共 $totalWords 词，已学 $learnedCount，剩余 $remainingWords 词，预计 $dateStr 学完"
    }

    fun exportPdf(context: PlatformContext) {
        viewModelScope.launch {
            try {
                val bodyStyle = PdfTextStyle(size = 14f, color = 0xFF000000.toInt())
                val titleStyle = PdfTextStyle(size = 20f, color = 0xFF000000.toInt(), bold = true)
                // All five levels are exported, and getWordsByLevel is called with 500 for each
                // one. A level with no words produces no pages.
                val exportLevels = listOf("N5", "N4", "N3", "N2", "N1")
                val pdfDocument = createPdfDocument()
                for (level in exportLevels) {
                    val wordsInLevel = wordRepo.getWordsByLevel(level, 500)
                    if (wordsInLevel.isEmpty()) continue

                    // Looks up each word's status with one getProgress call. Words with no
                    // progress record count as "new".
                    val wordProgressMap = mutableMapOf<Long, String>()
                    for (w in wordsInLevel) {
                        wordProgressMap[w.id] = wordRepo.getProgress(w.id)?.status ?: "new"
                    }

                    val lines = wordsInLevel.map { w ->
                        val status = wordProgressMap[w.id] ?: "new"
                        // Maps status strings to labels. Any status not listed, including "new",
                        // shows as "[未学]".
                        val statusText = when (status) {
                            "mastered" -> "[已掌握]"
                            "learning" -> "[学习中]"
                            "fuzzy" -> "[模糊]"
                            "expert" -> "[精通]"
                            else -> "[未学]"
                        }
                        // Falls back to kana when there is no kanji, so a kana-only word shows its
                        // kana twice.
                        val kanjiOrKana = w.kanji ?: w.kana
                        "${kanjiOrKana} (${w.kana}) - ${w.primaryMeaning} $statusText"
                    }

                    // Paginates by having the page block write back the index of the next undrawn
                    // line. The loop depends on that block running before the while condition is
                    // checked again.
                    var lineIndex = 0
                    var isFirstPage = true
                    while (lineIndex < lines.size) {
                        val pageIndex = lineIndex
                        val firstPage = isFirstPage
                        // Each page is 595×842, which is A4 in points. The first page of a level
                        // has its title at y=50 and body text from y=90, so it fits 33 lines (the
                        // last at y=794). Later pages start at 50 and fit 35 lines (the last at
                        // y=798).
                        pdfDocument.page(595, 842) {
                            var yPos = 50f
                            if (firstPage) {
                                drawText("银妆日语 - $level 词汇表", 50f, yPos, titleStyle)
                                yPos += 40f
                            }
                            var i = pageIndex
                            while (i < lines.size && yPos <= 800f) {
                                drawText(lines[i], 50f, yPos, bodyStyle)
                                yPos += 22f
                                i++
                            }
                            lineIndex = i
                        }
                        // Only the first page of each level gets the title, because this flag is
                        // turned off after that page is added.
                        isFirstPage = false
                    }
                }

                // The millisecond timestamp in the name keeps repeated exports from overwriting
                // each other.
                val fileName = "银妆日语_词汇表_${System.currentTimeMillis()}.pdf"
                val tempFile = File(context.cacheDir, fileName)
                // use closes the document once it has been written to the temp file.
                pdfDocument.use { it.writeTo(tempFile) }

                val saved = app.actions.saveToDownloads(tempFile, fileName, "application/pdf")
                if (saved) {
                    AppToast.show("PDF已保存到下载目录")
                } else {
                    AppToast.show("导出PDF失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                AppToast.show("导出PDF失败: ${e.message}")
            }
        }
    }

    fun exportStudyData(context: PlatformContext) {
        viewModelScope.launch {
            try {
                val allProgress = wordRepo.getAllProgress()
                val allStats = sessionRecorder.getAllDailyStats()

                val json = org.json.JSONObject()

                val progressArray = org.json.JSONArray()
                // Nullable fields are written as "" instead of JSON null, so readers always get
                // strings for nextReviewAt, note and lastReviewedAt.
                allProgress.forEach { p ->
                    val obj = org.json.JSONObject()
                    obj.put("wordId", p.wordId)
                    obj.put("status", p.status)
                    obj.put("easeFactor", p.easeFactor)
                    obj.put("intervalDays", p.intervalDays)
                    obj.put("repetitions", p.repetitions)
                    obj.put("nextReviewAt", p.nextReviewAt ?: "")
                    obj.put("correctCount", p.correctCount)
                    obj.put("incorrectCount", p.incorrectCount)
                    obj.put("isFavorite", p.isFavorite)
                    obj.put("note", p.note ?: "")
                    obj.put("lastReviewedAt", p.lastReviewedAt ?: "")
                    progressArray.put(obj)
                }
                json.put("progress", progressArray)

                val statsArray = org.json.JSONArray()
                allStats.forEach { s ->
                    val obj = org.json.JSONObject()
                    obj.put("date", s.date)
                    obj.put("checkedIn", s.checkedIn)
                    obj.put("wordsLearned", s.wordsLearned)
                    obj.put("wordsReviewed", s.wordsReviewed)
                    obj.put("studyMinutes", s.studyMinutes)
                    statsArray.put(obj)
                }
                json.put("dailyStats", statsArray)

                // The export timestamp uses the device's default locale and local time, in
                // yyyy-MM-dd HH:mm:ss form.
                val dateStr = java.text.SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    java.util.Locale.getDefault()
                ).format(java.util.Date())
                json.put("exportDate", dateStr)

                val fileName = "银妆日语_学习数据_${System.currentTimeMillis()}.json"
                val tempFile = File(context.cacheDir, fileName)
                // Writes the JSON indented by two spaces, with "progress", "dailyStats" and
                // "exportDate" at the top level.
                tempFile.writeText(json.toString(2))

                // The cache copy is handed to saveToDownloads, and its boolean result picks the
                // toast text.
                val saved = app.actions.saveToDownloads(tempFile, fileName, "application/json")
                if (saved) {
                    AppToast.show("数据已导出到下载目录")
                } else {
                    AppToast.show("导出数据失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                AppToast.show("导出数据失败: ${e.message}")
            }
        }
    }

}
