/*
 * Assigns the current subject to A/B experiment variants and logs at most one exposure per
 * experiment per day. variant finds the experiment, gets a bucket from Experiments.assign, saves
 * it in prefs and logs an exposure only for a real assignment. recordExposure checks an in-memory
 * date map, then the DAO, on the background scope. refreshRemote swaps the registry and caches its
 * JSON, which the constructor reads back.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.api.ApiService
import com.pelrefen.japanese.data.db.dao.ExposureLogDao
import com.pelrefen.japanese.data.db.entity.ExposureLogEntry
import com.pelrefen.japanese.platform.KeyValueStore
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A/B 实验：受试者分组 + 曝光记录。
 *
 * registry = 缓存的远端实验配置，没有缓存时为 [Experiments.DEFAULT_REGISTRY]。
 *  - 分组结果写入偏好（[Experiments.prefKey]）
 *  - 同实验当天去重记一条 exposure_log
 *
 * [scope] = 曝光记录的后台 scope。
 * [tokenProvider] = 取登录 token（可为空）；[subjectProvider] = 取受试者 ID。
 */
class ExperimentService(
    private val prefs: KeyValueStore,
    private val exposureDao: ExposureLogDao,
    private val apiService: ApiService,
    private val scope: CoroutineScope,
    private val tokenProvider: () -> String?,
    private val subjectProvider: () -> String?,
) {

    /**
     * Volatile and only ever replaced whole, so a refresh on another thread is seen by later
     * readers.
     */
    @Volatile
    var registry: List<Experiment> =
        Experiments.fromJson(prefs.getString(KEY_REMOTE_JSON, null)) ?: Experiments.DEFAULT_REGISTRY
        private set

    /**
     * Per-instance only; the DAO count still guards against duplicates after a restart.
     */
    private val exposedToday = ConcurrentHashMap<String, String>() // experimentId -> 当天日期

    /**
     * Returns "" when the id is in neither the current nor the default registry.
     */
    fun variant(experimentId: String, context: String? = null): String {
        val exp = registry.firstOrNull { it.id == experimentId }
            ?: Experiments.DEFAULT_REGISTRY.firstOrNull { it.id == experimentId }
            ?: return ""
        // Assignment always uses the current registry, even when exp came from the default list.
        val assigned = Experiments.assign(registry, subjectProvider(), experimentId)
        // A null assignment stores defaultVariant but logs no exposure.
        val v = assigned ?: exp.defaultVariant
        prefs.edit().putString(Experiments.prefKey(experimentId), v).apply()
        if (assigned != null) recordExposure(experimentId, v, context)
        return v
    }

    /** 为所有启用的实验分组并记录曝光，单个失败不影响其余。 */
    fun assignAll() {
        // Inactive experiments are skipped, and runCatching keeps one failure from stopping the
        // rest.
        registry.forEach { if (it.active) runCatching { variant(it.id) } }
    }

    private fun recordExposure(experimentId: String, variant: String, page: String?) {
        val today = LocalDate.now().toString()
        if (exposedToday[experimentId] == today) return
        // Marking before launching lets later calls on the same day skip the database query.
        exposedToday[experimentId] = today
        scope.launch {
            runCatching {
                // The ISO date plus % matches the start of the OffsetDateTime strings written
                // below.
                if (exposureDao.countOnDay(experimentId, "$today%") <= 0) {
                    exposureDao.insert(
                        ExposureLogEntry(
                            UUID.randomUUID().toString(),
                            experimentId,
                            variant,
                            OffsetDateTime.now().toString(),
                            page,
                        ),
                    )
                }
            }
        }
    }

    /** 拉取远端实验配置并替换 registry（拉不到或解析为空时保持现有 registry）。 */
    suspend fun refreshRemote() {
        val token = tokenProvider()
        val auth = token?.let { "Bearer $it" }
        // A thrown error or null response leaves the registry unchanged.
        val resp = runCatching { apiService.getExperiments(auth) }.getOrNull() ?: return
        val merged = Experiments.fromDto(resp.experiments ?: emptyList())
        if (merged.isEmpty()) return
        registry = merged
        prefs.edit().putString(KEY_REMOTE_JSON, Experiments.toJson(merged)).apply()
    }

    companion object {
        const val KEY_REMOTE_JSON = "experiments_remote_json"
    }
}
