/*
 * Holds the server-sent, per-platform visibility switches as a map keyed by Surface keys, along
 * with a free-access flag and a local grammar flag, each exposed as a StateFlow. loadCache fills
 * the flows synchronously from prefs at startup. refresh later fetches the snapshot using an ETag,
 * writes it through apply and applyFreeAccess into both the flows and the same prefs, and sets
 * resolved. The shows helpers compute entry visibility from the current flow values on each call.
 */
package com.pelrefen.japanese.data.listen

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.AppLog
import com.pelrefen.japanese.platform.PlatformContext

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 显隐开关 suspend + 本地缓存。
 *
 * 把服务端下发的按平台开关扁平化成客户端 [Surface] 语义键；不在 [Surface] 中的键丢弃。
 */
object AppSurfaceRepository {
    private const val TAG = "AppSurface"

    private const val PREFS = "listen_surfaces"
    /**
     * Each surface is stored as its own boolean under this prefix plus Surface.key, so loadCache
     * reads back only the keys that Surface still defines.
     */
    private const val KEY_PREFIX = "surface_"
    private const val KEY_ETAG = "etag"

    private const val KEY_FREE_ACCESS = "free_access"

    private val _surfaces = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val surfaces: StateFlow<Map<String, Boolean>> = _surfaces.asStateFlow()

    /** 免订阅开关（服务端下发，本地缓存）。 */
    private val _freeAccess = MutableStateFlow(false)
    val freeAccess: StateFlow<Boolean> = _freeAccess.asStateFlow()

    /** 是否已完成解析（拉取成功、拉取失败或已有缓存）。 */
    private val _resolved = MutableStateFlow(false)
    val resolved: StateFlow<Boolean> = _resolved.asStateFlow()

    /**
     * Set for the duration of refresh; a call that arrives while it is true returns at once
     * without fetching.
     */
    @Volatile private var refreshing = false
    /**
     * refresh and loadCache overwrite this with the platform's client type, so the initial value
     * holds only until one of them runs.
     */
    @Volatile var clientType: String = "android"
        private set

    /**
     * A key absent from the map, including before any cache load or fetch, reads as off.
     */
    fun isEnabled(surface: Surface): Boolean = _surfaces.value[surface.key] ?: false

    /** 场景短语入口：调试构建或服务端开关开启。 */
    fun showsScenePhrases(): Boolean =
        (AppContainer.isInitialized && AppContainer.instance.context.isDebug) ||
            isEnabled(Surface.ModuleScenePhrases)

    /** 考试工具入口外显条件。 */
    fun showsExamTools(): Boolean =
        showsGrammarLibrary() || isEnabled(Surface.ModuleQbank) ||
            isEnabled(Surface.ModuleAsk) || isEnabled(Surface.ModuleWriting)

    private val _localGrammarAvailable = MutableStateFlow(false)
    val localGrammarAvailable: StateFlow<Boolean> = _localGrammarAvailable.asStateFlow()

    fun setLocalGrammarAvailable(available: Boolean) {
        _localGrammarAvailable.value = available
    }

    /** 语法库：本地可用 OR 服务端 grammar 开关。 */
    fun showsGrammarLibrary(): Boolean =
        _localGrammarAvailable.value || isEnabled(Surface.ModuleGrammar)

    /** 语法复习：本地可用，或服务端语法+复习都开启。 */
    fun showsGrammarSrs(): Boolean =
        _localGrammarAvailable.value ||
            (isEnabled(Surface.ModuleGrammar) && isEnabled(Surface.ModuleGrammarSrs))

    /** 底部「听力」Tab：显隐开 AND（影子跟读 OR 文章库开）。 */
    fun showsListenTab(): Boolean =
        isEnabled(Surface.TabListen) &&
            (isEnabled(Surface.ModuleShadow) || isEnabled(Surface.ModuleLibrary))

    /** 拉取显隐快照。失败时保留当前值（缓存或默认全关）。 */
    suspend fun refresh(context: PlatformContext) {
        if (refreshing) return
        refreshing = true
        clientType = context.clientType
        try {
            val prefs = prefs(context)
            val resp = ShadowApiClient.api.appConfig(
                client = context.clientType,
                etag = prefs.getString(KEY_ETAG, null),
            )
            // A 304 means the stored ETag still matches, so the values loadCache put in the flows
            // stay and only resolved is set.
            if (resp.code() == 304) { _resolved.value = true; return }
            // A response without data, such as an HTTP error, leaves surfaces, freeAccess and the
            // stored ETag unchanged and counts as a failed fetch, so resolved is still set.
            val body = resp.body()?.data ?: run { _resolved.value = true; return }
            apply(body.surfaces ?: emptyMap(), context)
            applyFreeAccess(body.freeAccess ?: false, context)
            // The ETag is saved only after both values are applied and stored, so the next
            // If-None-Match matches what prefs hold.
            resp.headers()["ETag"]?.let { prefs.edit().putString(KEY_ETAG, it).apply() }
            _resolved.value = true
        } catch (e: Exception) {
            AppLog.w(TAG, "显隐开关拉取失败：${e.message}")
            // 失败也放行解析流程，使用缓存或全关。
            _resolved.value = true
        } finally {
            refreshing = false
        }
    }

    /** 把缓存先放进 StateFlow（同步）。 */
    fun loadCache(context: PlatformContext) {
        clientType = context.clientType
        val prefs = prefs(context)
        val cached = Surface.entries.associate { s ->
            s.key to prefs.getBoolean(KEY_PREFIX + s.key, false)
        }
        // An all-false cache, as when every getBoolean falls back to false, is not published and
        // does not mark resolved, which leaves that to refresh.
        if (cached.values.any { it }) {
            _surfaces.value = cached
            // 缓存存在视作"已解析"。
            _resolved.value = true
        }
        // freeAccess is restored whether or not any surface was cached.
        _freeAccess.value = prefs.getBoolean(KEY_FREE_ACCESS, false)
    }

    private fun applyFreeAccess(value: Boolean, context: PlatformContext) {
        _freeAccess.value = value
        prefs(context).edit().putBoolean(KEY_FREE_ACCESS, value).apply()
    }

    private fun apply(incoming: Map<String, Boolean>, context: PlatformContext) {
        // 缺省 surface 全部按 false 处理。
        val flat = Surface.entries.associate { it.key to (incoming[it.key] ?: false) }
        _surfaces.value = flat
        val ed = prefs(context).edit()
        flat.forEach { (k, v) -> ed.putBoolean(KEY_PREFIX + k, v) }
        ed.apply()
    }

    private fun prefs(context: PlatformContext) = context.prefs(PREFS)

    /** 测试用。 */
    fun overrideForTesting(
        values: Map<Surface, Boolean>,
        freeAccess: Boolean = false,
        localGrammar: Boolean = _localGrammarAvailable.value,
    ) {
        // Overrides skip prefs entirely, so a later loadCache or refresh replaces them.
        _surfaces.value = Surface.entries.associate { it.key to (values[it] ?: false) }
        _freeAccess.value = freeAccess
        _localGrammarAvailable.value = localGrammar
        _resolved.value = true
    }
}
