/*
 * Keeps the announcement feed, per-announcement local state, the audience profile and popup
 * bookkeeping in StateFlows, and derives the inbox, unread count and banner from them on the
 * application scope. onColdStart must run first: it records the previous open time, shows the
 * cached feed (or fixture items) at once, then in the background builds the audience before
 * fetching the feed with an ETag. UI callbacks change local state through mutate, which persists
 * the whole map unless statesWritable is false, and send fire-and-forget event reports. Images go
 * through a disk cache keyed by the URL's SHA-256 plus an in-memory cache of decoded bitmaps.
 */
package com.pelrefen.japanese.service.announcement

import androidx.compose.ui.graphics.ImageBitmap
import com.google.gson.Gson
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.AppConfig
import com.pelrefen.japanese.platform.AppLog
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.platform.PlatformContext
import com.pelrefen.japanese.platform.decodeImageBitmap
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 公告服务：冷启动读缓存，后台拉取公告、上报展示与操作事件。
 */
class AnnouncementService(private val app: AppContainer) {

    private val context: PlatformContext = app.context
    /**
     * This store holds the states, ETag, last popup day, last open time, install id and any
     * backups of unreadable states.
     */
    private val prefs: KeyValueStore = context.prefs("announcements")
    private val gson    = Gson()
    /**
     * One client serves the feed fetch, event reports and image downloads.
     */
    private val http    = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** 公告平台标识，由客户端类型与系统名决定。 */
    val platform: String = AnnouncementRules.platformFor(context.clientType, System.getProperty("os.name"))
    /** 弹窗公告在各端都可弹出（桌面由主窗口上的弹窗宿主显示）。 */
    val popupsAllowed: Boolean get() = true

    /**
     * A getter, so fixture mode is re-checked on every access rather than fixed at construction.
     */
    private val fixture get() = AnnouncementFixture.isEnabled(context)

    /** 本地状态能否回写：读不出来、或损坏原文备份失败时为 false。 */
    @Volatile private var statesWritable = true

    private val _items  = MutableStateFlow<List<Announcement>>(emptyList())
    /**
     * Must stay below statesWritable: property initializers run in textual order, so a later "=
     * true" would overwrite the false that loadStates can set here.
     */
    private val _states = MutableStateFlow(loadStates())
    private val _audience = MutableStateFlow<AnnouncementAudience?>(null)
    /**
     * Only lastPopupDay is restored from prefs, so the daily popup limit survives restarts; the
     * other fields start from their defaults on each process start.
     */
    private val _globals = MutableStateFlow(
        AnnouncementGlobals(lastPopupDay = prefs.getString(KEY_LAST_POPUP_DAY, null))
    )

    /** 公告本地状态表（id → 状态）。 */
    val states: StateFlow<Map<String, AnnouncementLocalState>> = _states.asStateFlow()

    /** 收件箱：受众画像就绪前为空。 */
    val inbox: StateFlow<List<Announcement>> =
        combine(_items, _audience) { items, audience ->
            if (audience == null) return@combine emptyList<Announcement>()
            // The clock is read only when an input flow emits, so an expired item leaves the inbox
            // only after items or audience change.
            AnnouncementRules.inboxList(items, audience, System.currentTimeMillis())
        }.stateIn(app.applicationScope, SharingStarted.Eagerly, emptyList())

    /**
     * Built on inbox rather than _items, so it stays 0 until the audience is set.
     */
    val unreadCount: StateFlow<Int> = combine(inbox, _states) { list, states ->
        AnnouncementRules.unreadCount(list, states)
    }.stateIn(app.applicationScope, SharingStarted.Eagerly, 0)

    /**
     * Recomputed whenever any of the four flows emits; for example, closing a banner updates
     * _states and may bring up a different one.
     */
    val banner: StateFlow<Announcement?> =
        combine(_items, _states, _audience, _globals) { items, states, audience, globals ->
            if (audience == null) return@combine null
            AnnouncementRules.pickBanner(
                items, states, audience, globals, System.currentTimeMillis(), popupsAllowed,
            )
        }.stateIn(app.applicationScope, SharingStarted.Eagerly, null)

    /** 本次冷启动前的上次打开时间。 */
    @Volatile private var previousAppOpenAt: Long? = null
    @Volatile private var started = false

    /** 图片解码结果的内存缓存。 */
    private val imageMemory = ConcurrentHashMap<String, ImageBitmap>()

    /** 冷启动调用一次：读缓存即用，随后后台刷新。 */
    fun onColdStart() {
        // Repeat calls are no-ops; onForeground also relies on this flag.
        if (started) return
        started = true
        val now = System.currentTimeMillis()
        val lastOpen = prefs.getLong(KEY_LAST_APP_OPEN, 0L)
        // A stored 0 means no earlier launch and becomes null; the current time is then saved so
        // the next cold start sees this launch.
        previousAppOpenAt = lastOpen.takeIf { it > 0 }
        prefs.edit().putLong(KEY_LAST_APP_OPEN, now).apply()

        // Called for its side effect so the id exists before the audience reads it.
        installId() // 确保安装 id 已生成

        // Read synchronously on the caller's thread so the UI has data before any network call.
        _items.value = if (fixture) AnnouncementFixture.items(now) else readCache()

        // Audience comes first because inbox and banner stay empty until it is set.
        app.applicationScope.launch {
            refreshAudience()
            refresh()
        }
    }

    /** App 回到前台：刷新一次。 */
    fun onForeground() {
        // Foreground events before onColdStart are ignored.
        if (!started) return
        app.applicationScope.launch { refresh() }
    }

    /** 采集受众画像：安装天数、学习天数、目标级别等。安装日从安装日感知服务解析。 */
    suspend fun refreshAudience() {
        val now = System.currentTimeMillis()
        // If resolving the install date throws, the install time is taken as now.
        val installedAt = runCatching {
            app.onboardingTasks.resolveInstalledAt().toEpochMilli()
        }.getOrDefault(now)
        val studyDays = runCatching { app.database.statsDao().getTotalStudyDays() }.getOrDefault(0)
        val level = context.prefs("settings").getString("jlpt_target", null)?.lowercase()
        val days = AnnouncementRules.installDays(installedAt, now)
        _audience.value = AnnouncementAudience(
            installDays = if (fixture) maxOf(days, 7) else days, // fixture 下至少按 7 天计
            studyDays = studyDays,
            level = level,
            previousAppOpenAt = previousAppOpenAt,
            installId = installId(),
        )
    }

    /** 后台拉取（IO），失败/304 保留旧数据。fixture 下不发请求。 */
    suspend fun refresh() {
        if (fixture) return
        // A null feed (304, HTTP error, exception or empty body) returns early and keeps the
        // current items.
        val feed = withContext(Dispatchers.IO) { fetch() } ?: return
        _items.value = feed.items
    }

    private fun fetch(): AnnouncementFeed? {
        // Only the version is URL-encoded; platform goes into the query as is.
        val version = URLEncoder.encode(context.appVersionName, "UTF-8")
        val url = AppConfig.adminApiUrl.trimEnd('/') +
            "/api/app/announcements?platform=$platform&version=$version"
        val builder = Request.Builder()
            .url(url)
            .header("X-Client-Type", context.clientType)
        // 已登录带令牌。
        val token = app.authService.accessToken
        // The bearer header is sent only when a token exists, is not blank and the user is logged
        // in.
        if (token != null && app.authService.isLoggedIn && token.isNotBlank()) {
            builder.header("Authorization", "Bearer $token")
        }
        val etag = prefs.getString(KEY_ETAG, null)
        // The conditional header needs the cache file, because a 304 leaves nothing else to read;
        // with the file gone, a full body is fetched even if an ETag is stored.
        if (etag != null && cacheFile.exists()) builder.header("If-None-Match", etag)

        return try {
            http.newCall(builder.build()).execute().use { resp ->
                when {
                    resp.code == 304 -> null // 没变化，沿用旧缓存
                    !resp.isSuccessful -> {
                        AppLog.w(TAG, "拉公告失败：HTTP ${resp.code}")
                        null
                    }
                    else -> {
                        // The raw text is kept so the cache file stores exactly the server body.
                        val raw = resp.body?.string().orEmpty()
                        // Gson yields null for an empty body; this returns from fetch before the
                        // cache or ETag is overwritten.
                        val feed = gson.fromJson(raw, AnnouncementFeed::class.java) ?: return null
                        cacheFile.parentFile?.mkdirs()
                        cacheFile.writeText(raw)
                        // The ETag is saved only after the cache file is written, so the two stay
                        // paired.
                        prefs.edit().putString(KEY_ETAG, resp.header("ETag")).apply()
                        feed
                    }
                }
            }
        } catch (e: Exception) {
            AppLog.w(TAG, "拉公告失败：${e.message}")
            null
        }
    }

    private fun readCache(): List<Announcement> {
        // A missing file gives an empty list and leaves the ETag alone.
        if (!cacheFile.exists()) return emptyList()
        val text = runCatching { cacheFile.readText() }.getOrNull()
        // When decoding fails, the ETag and file are dropped so the next fetch asks for the full
        // feed.
        return AnnouncementStateCodec.decodeFeed(text, gson) ?: run {
            AppLog.w(TAG, "公告缓存读不出来，丢掉缓存与 ETag，下次整份重拉")
            prefs.edit().remove(KEY_ETAG).apply()
            runCatching { cacheFile.delete() }
            emptyList()
        }
    }

    /**
     * Searches all items, including ones the inbox filters out.
     */
    fun find(id: String): Announcement? = _items.value.find { it.id == id }

    /**
     * An unknown id gets a default state, which is not stored.
     */
    fun stateOf(id: String): AnnouncementLocalState = _states.value[id] ?: AnnouncementLocalState()

    // ── 弹窗节流调度 ──

    /** 应否排一次弹窗及弹哪条。 */
    fun nextPopup(): Announcement? {
        // No popup until the audience is known.
        val audience = _audience.value ?: return null
        return AnnouncementRules.pickPopup(
            _items.value, _states.value, audience, _globals.value,
            System.currentTimeMillis(), popupsAllowed,
        )
    }

    fun onPopupShown(a: Announcement) {
        val now = System.currentTimeMillis()
        mutate(a.id) { AnnouncementRules.afterImpression(it, now, isPopup = true) }
        _globals.update {
            it.copy(
                lastPopupDay = if (a.isMaintenance) it.lastPopupDay else AnnouncementRules.dayKey(now),
                popupShownThisLaunch = true,
                shownThisLaunch = it.shownThisLaunch + a.id,
            )
        }
        if (!a.isMaintenance) prefs.edit().putString(KEY_LAST_POPUP_DAY, AnnouncementRules.dayKey(now)).apply()
        report(a, "impression")
    }

    // ── 上报（展示/操作事件；不阻塞 UI、失败静默不重试） ──

    fun onBannerShown(a: Announcement) {
        val now = System.currentTimeMillis()
        // Records the id once per launch no matter how often the banner is shown.
        if (a.id !in _globals.value.shownThisLaunch) {
            _globals.update { it.copy(shownThisLaunch = it.shownThisLaunch + a.id) }
        }
        // Repeated banner shows count and report an impression only when the rules allow it.
        if (AnnouncementRules.shouldCountBannerImpression(stateOf(a.id), now)) {
            mutate(a.id) { AnnouncementRules.afterImpression(it, now, isPopup = false) }
            report(a, "impression")
        }
    }

    fun onPrimary(a: Announcement) {
        // Only the primary action changes local state; onSecondary just reports.
        mutate(a.id) { it.copy(clicked = true) }
        report(a, "primary")
    }

    fun onSecondary(a: Announcement) {
        report(a, "secondary")
    }

    fun onPopupClosed(a: Announcement, neverRemind: Boolean) {
        if (neverRemind) {
            mutate(a.id) { it.copy(neverRemind = true) }
            report(a, "never_remind")
        } else {
            report(a, "dismiss")
        }
    }

    fun onBannerClosed(a: Announcement) {
        // 记下关闭时的 revision。
        mutate(a.id) { it.copy(bannerDismissedRevision = a.revision) }
        report(a, "dismiss")
    }

    fun onOpenDetail(a: Announcement) {
        // 仅首次进入详情时记已读并上报 open。
        if (stateOf(a.id).read) return
        mutate(a.id) { it.copy(read = true) }
        report(a, "open")
    }

    private fun report(a: Announcement, event: String) {
        // Fixture mode and blank ids never send anything.
        if (fixture || a.id.isBlank()) return
        // Runs on the application scope with IO so the caller returns at once; the response is
        // closed unread.
        app.applicationScope.launch(Dispatchers.IO) {
            runCatching {
                val url = AppConfig.adminApiUrl.trimEnd('/') +
                    "/api/app/announcements/${URLEncoder.encode(a.id, "UTF-8")}/events"
                // The body looks like {"event":"open","platform":"android"}.
                val body = gson.toJson(mapOf("event" to event, "platform" to platform))
                    .toRequestBody("application/json".toMediaType())
                http.newCall(
                    Request.Builder().url(url).post(body)
                        .header("X-Client-Type", context.clientType).build()
                ).execute().close()
            }.onFailure { AppLog.w(TAG, "公告事件上报失败（不重试）：${it.message}") }
        }
    }

    // ── 图片：磁盘缓存 + 内存解码缓存，取不到返回 null ──

    /** 取公告配图（已解码）。离线且未缓存时为 null。 */
    suspend fun image(url: String?): ImageBitmap? {
        if (url.isNullOrBlank()) return null
        // A memory hit skips disk and network.
        imageMemory[url]?.let { return it }
        val bytes = imageBytes(url) ?: return null
        // A failed decode caches nothing, so the next call tries again from disk.
        return decodeImageBitmap(bytes)?.also { imageMemory[url] = it }
    }

    private suspend fun imageBytes(url: String): ByteArray? = withContext(Dispatchers.IO) {
        // The file name is the URL's SHA-256 as 64 hex characters.
        val file = File(assetDir, sha256(url))
        // A cached file is never downloaded again; a read error gives null.
        if (file.exists()) return@withContext runCatching { file.readBytes() }.getOrNull()
        runCatching {
            val bytes = http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
                resp.body?.bytes()
            } ?: return@withContext null
            assetDir.mkdirs()
            // Writing to a .tmp file first means a partial write is never found under the final
            // name checked above.
            val tmp = File(assetDir, file.name + ".tmp")
            tmp.writeBytes(bytes)
            tmp.renameTo(file)
            bytes
        }.onFailure { AppLog.w(TAG, "公告图片下载失败：${it.message}") }.getOrNull()
    }

    private fun mutate(id: String, change: (AnnouncementLocalState) -> AnnouncementLocalState) {
        // MutableStateFlow.update may run change more than once under contention, so change must
        // have no side effects.
        _states.update { map -> map + (id to change(map[id] ?: AnnouncementLocalState())) }
        // Saves the whole map read after the update, not just the changed entry.
        saveStates(_states.value)
    }

    private fun loadStates(): Map<String, AnnouncementLocalState> {
        // prefs 读本身也可能抛异常；读不出来就降级为“空状态 + 禁止回写”。
        val raw = runCatching { prefs.getString(KEY_STATES, null) }.getOrElse { e ->
            AppLog.w(TAG, "公告本机状态读不出来：${e.message}")
            statesWritable = false
            // Returns early with empty states; with statesWritable false, nothing is saved for
            // this process.
            return emptyMap()
        }
        val decoded = AnnouncementStateCodec.decode(raw, gson)
        // A corrupt decode with no stored text needs no backup and leaves writing allowed.
        if (decoded.corrupt && raw != null) {
            // 有记录解不出来时先把原文旁路备份，备份成功才允许回写。
            AppLog.w(
                TAG,
                "公告本机状态有 ${if (decoded.states.isEmpty()) "全部" else "部分"}" +
                    "记录解不出来，原文另存备份",
            )
            // Writing back is allowed only if the backup commit returned true.
            statesWritable = backupStates(raw)
        }
        return decoded.states
    }

    /** 把解不出来的原文另存一份，返回是否成功；出错时为 false。
     *  commit 而非 apply：要在返回前知道备份是否真的落了盘。 */
    private fun backupStates(raw: String): Boolean =
        runCatching {
            val key = AnnouncementStateCodec.backupKey(
                prefs.getAll().keys,
                System.currentTimeMillis(),
            )
            prefs.edit().putString(key, raw).commit()
        }.getOrDefault(false)

    private fun saveStates(all: Map<String, AnnouncementLocalState>) {
        // 状态不可写时不落盘。
        if (!statesWritable) return
        // Only the persisted copy is trimmed to MAX_STATES; the in-memory map keeps every entry.
        prefs.edit().putString(KEY_STATES, gson.toJson(AnnouncementStateCodec.trim(all, MAX_STATES))).apply()
    }

    private fun installId(): String {
        var id = prefs.getString(KEY_INSTALL_ID, null)
        // A blank stored id counts as missing and is replaced by a new random UUID.
        if (id.isNullOrBlank()) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_INSTALL_ID, id).apply()
        }
        return id
    }

    /** URL 含 "/" 等非法文件名字符，取散列作稳定缓存键。 */
    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Getters build a new File on each access; the feed and the image assets share the
     * announcements folder.
     */
    private val cacheFile get() = File(context.filesDir, "announcements/feed.json")
    private val assetDir get() = File(context.filesDir, "announcements/assets")

    companion object {
        private const val TAG = "Announcement"
        private const val KEY_STATES = "states"
        private const val KEY_ETAG = "etag"
        private const val KEY_LAST_POPUP_DAY = "last_popup_day"
        private const val KEY_LAST_APP_OPEN = "last_app_open_at"
        private const val KEY_INSTALL_ID = "install_id"
        // Upper bound on state entries written to prefs.
        private const val MAX_STATES = 200
    }
}
