/*
 * Decides whether to show an Android update prompt. checkIfDue fetches the release description
 * from the admin server at most once per 24 hours unless forced, and stores the result as JSON in
 * the "app_update" prefs. Every call then evaluates the prompt from that cached copy, so a failed
 * fetch falls back to the last good response. fromCache picks the effective version, clears
 * per-version state once the remote version is no longer newer, and applies shouldPrompt unless
 * the update is forced. markOpenedDownload, remindLater and skip write the keys that currentState
 * reads back, so user actions only affect later checks.
 */
package com.pelrefen.japanese.service

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.pelrefen.japanese.platform.AppConfig
import com.pelrefen.japanese.platform.AppLog
import com.pelrefen.japanese.platform.PlatformContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Android 客户端更新检查。
 *
 * - [checkIfDue] 节流 24h，再按「已跳过的版本 / 同一天只提示一次 / 刚下载过 3 天静默」三条规则判定
 * - 允许提示 → 返回 [Info]
 * - 用户操作走 [markOpenedDownload] / [remindLater] / [skip]
 *
 * 服务端接口：
 * - GET `/api/app/desktop/release?platform=android&version={versionName}` 返回 [Info]
 */
class AppUpdateChecker(private val context: PlatformContext) {

    /**
     * Single prefs store shared by every method; all keys are the KEY_ constants in the companion.
     */
    private val prefs = context.prefs("app_update")
    private val gson = Gson()
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** Admin /api/app/desktop/release 返回的结构。 */
    data class Info(
        @SerializedName("latest_version") val latestVersion: String = "",
        @SerializedName("update_available") val updateAvailable: Boolean = false,
        @SerializedName("force_update") val forceUpdate: Boolean = false,
        val notes: List<String> = emptyList(),
        val download: Download? = null
    ) {
        data class Download(
            val url: String = "",
            val size: Long = 0L,
            val version: String? = null
        )
    }

    /**
     * Snapshot of the prompt-related prefs. It lets shouldPrompt stay a pure function of its
     * arguments.
     */
    data class PromptState(
        val skippedVersion: String? = null,
        val lastPromptDay: String? = null,
        val openedVersion: String? = null,
        val openedAt: Long = 0L
    )

    /**
     * 节流检查入口。`force=true` 跳过 24h 节流。
     * 服务端返回后用本地规则判定是否提示；命中返回 [Info]，否则 null。
     */
    suspend fun checkIfDue(force: Boolean = false): Info? {
        val now = System.currentTimeMillis()
        val lastCheckAt = prefs.getLong(KEY_LAST_CHECK, 0L)
        /**
         * With the stored default of 0, the first call always fetches. Inside the interval the
         * decision is rebuilt from the cache rather than returning null, so the day and quiet
         * rules are applied again on each call.
         */
        if (!force && now - lastCheckAt < CHECK_INTERVAL_MS) return fromCache(now)

        val fresh = fetch()
        /**
         * Only a successful fetch moves the timestamp, so a failure is retried on the next call
         * instead of waiting 24 hours.
         */
        if (fresh != null) {
            prefs.edit().apply {
                putLong(KEY_LAST_CHECK, now)
                putString(KEY_CACHED, gson.toJson(fresh))
                apply()
            }
        }
        return fromCache(now)
    }

    private suspend fun fetch(): Info? {
        val currentVersion = context.appVersionName
        val baseUrl = AppConfig.adminApiUrl.trimEnd('/')
        val url = "$baseUrl/api/app/desktop/release?platform=android&version=$currentVersion"
        return try {
            withContext(Dispatchers.IO) {
                val req = Request.Builder().url(url)
                    .header("X-Client-Type", context.clientType)
                    .build()
                // use closes the response. A non-2xx status throws through error() and ends in the
                // catch below as null.
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) error("HTTP ${resp.code}")
                    val body = resp.body?.string().orEmpty()
                    // Gson returns null for an empty body, which makes fresh null, so nothing is
                    // cached.
                    gson.fromJson(body, Info::class.java)
                }
            }
        } catch (e: Exception) {
            AppLog.w(TAG, "检查更新失败：${e.message}")
            null
        }
    }

    private fun fromCache(now: Long): Info? {
        // A missing or blank cache means no prompt.
        val raw = prefs.getString(KEY_CACHED, null)?.takeIf { it.isNotBlank() } ?: return null
        val cached = try {
            gson.fromJson(raw, Info::class.java)
        } catch (e: Exception) {
            AppLog.w(TAG, "更新缓存读不出来：${e.message}")
            return null
        } ?: return null
        // updateAvailable is never read. A release without a download entry never prompts.
        val download = cached.download ?: return null

        // 以 download.version 为准，为空时退回 latest_version。
        val effectiveVersion = download.version?.takeIf { it.isNotBlank() } ?: cached.latestVersion
        if (effectiveVersion.isBlank()) return null

        // For example, remote "1.4.10" against installed "1.4.10" is not newer, so skip and opened
        // records are dropped and a later release starts clean.
        if (!isNewer(effectiveVersion, context.appVersionName)) {
            // 远端版本不比当前新：清理按版本记录的状态。
            clearPerVersionState()
            return null
        }

        // The copy makes callers see the effective version in latestVersion, which is the value
        // they should pass to skip or markOpenedDownload.
        val resolved = cached.copy(latestVersion = effectiveVersion)
        // A forced update bypasses the skip, same-day and post-download rules.
        if (cached.forceUpdate) return resolved
        return if (shouldPrompt(effectiveVersion, dayKey(now), now, currentState())) resolved else null
    }

    /** 记录已点下载的版本与时间戳，3 天内不再提示该版本。 */
    fun markOpenedDownload(version: String) {
        prefs.edit().apply {
            putString(KEY_OPENED_VERSION, version)
            putLong(KEY_OPENED_AT, System.currentTimeMillis())
            // 同时记今天已提示过。
            putString(KEY_LAST_PROMPT_DAY, dayKey(System.currentTimeMillis()))
            apply()
        }
    }

    /** 记今日已弹过，今日内不再弹。 */
    fun remindLater() {
        // Only the day key is written, so the same version can prompt again tomorrow.
        prefs.edit().putString(KEY_LAST_PROMPT_DAY, dayKey(System.currentTimeMillis())).apply()
    }

    /** 忽略这一版，新版出来才会再弹。 */
    fun skip(version: String) {
        prefs.edit().apply {
            // The match is exact string equality, so any different version string prompts again.
            putString(KEY_SKIPPED, version)
            // 同时记今天已提示过。
            putString(KEY_LAST_PROMPT_DAY, dayKey(System.currentTimeMillis()))
            apply()
        }
    }

    /**
     * lastPromptDay is kept here, so a newer release still waits until the next day.
     */
    private fun clearPerVersionState() {
        prefs.edit().apply {
            remove(KEY_SKIPPED)
            remove(KEY_OPENED_VERSION)
            remove(KEY_OPENED_AT)
            apply()
        }
    }

    private fun currentState() = PromptState(
        skippedVersion = prefs.getString(KEY_SKIPPED, null),
        lastPromptDay = prefs.getString(KEY_LAST_PROMPT_DAY, null),
        openedVersion = prefs.getString(KEY_OPENED_VERSION, null),
        openedAt = prefs.getLong(KEY_OPENED_AT, 0L)
    )

    companion object {
        private const val TAG = "AppUpdate"
        private const val KEY_LAST_CHECK = "last_check_at"
        private const val KEY_CACHED = "cached_release"
        private const val KEY_SKIPPED = "skipped_version"
        private const val KEY_LAST_PROMPT_DAY = "last_prompt_day"
        private const val KEY_OPENED_VERSION = "opened_version"
        private const val KEY_OPENED_AT = "opened_at"

        /** 24 小时 */
        private const val CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000
        /** 用户已点下载的版本，3 天内不再弹。 */
        private const val AFTER_DOWNLOAD_QUIET_MS = 72L * 60 * 60 * 1000

        /**
         * 本地规则：是否该弹本次提示。
         *
         * 已跳过的版本不弹；已点下载的同版本 3 天内不弹；今天已提示过不弹。
         */
        fun shouldPrompt(version: String, today: String, now: Long, state: PromptState): Boolean {
            if (state.skippedVersion == version) return false
            // openedAt > 0 excludes the default 0 written when nothing was opened. For example,
            // opening at time T silences that version until T + 72h.
            if (state.openedVersion == version && state.openedAt > 0 &&
                now - state.openedAt < AFTER_DOWNLOAD_QUIET_MS
            ) return false
            // The day check runs last, after the version-specific rules.
            if (state.lastPromptDay == today) return false
            return true
        }

        fun dayKey(now: Long): String {
            // Uses the default time zone. MONTH is zero-based, hence +1, so March 5 2024 gives
            // "2024-03-05".
            val cal = Calendar.getInstance().apply { timeInMillis = now }
            return "%04d-%02d-%02d".format(
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH)
            )
        }

        /** 简易版本比较：按 `.` / `-` 切段，逐位 int 比较，缺段补 0。`1.4.10-1` 算比 `1.4.10` 新。 */
        fun isNewer(remote: String, current: String): Boolean {
            // For example, "1.4.10-1" against "1.4.10" gives [1,4,10,1] against [1,4,10,0] after
            // padding; 1 > 0, so it is newer. Equal lists fall through to false.
            val r = parts(remote)
            val c = parts(current)
            val n = maxOf(r.size, c.size)
            for (i in 0 until n) {
                val a = r.getOrElse(i) { 0 }
                val b = c.getOrElse(i) { 0 }
                if (a != b) return a > b
            }
            return false
        }

        // Non-numeric segments are dropped, so "1.5.0-beta" parses as [1,5,0] and compares equal
        // to "1.5.0".
        private fun parts(v: String): List<Int> =
            v.trim().split('.', '-').mapNotNull { it.toIntOrNull() }
    }
}
