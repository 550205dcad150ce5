/*
 * Exchanges the app's login token for content-site access and refresh tokens, keeps them in memory
 * and persists them in encrypted key-value storage. Every read goes through ensureLoaded, which
 * loads the stored tokens once. ensureLinked checks the cache first and otherwise runs link under
 * a mutex, so concurrent callers trigger at most one native-login request. Both link and
 * refreshAccessTokenBlocking write results through save. The state flow reports link progress, and
 * stateAsException turns the current state into an exception for callers.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.listen.ShadowApiClient
import com.pelrefen.japanese.data.listen.ShadowApiException
import com.pelrefen.japanese.platform.AppLog
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.platform.PlatformContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 「内容站」登录桥。
 *
 * 用当前 App 登录态（[com.pelrefen.japanese.AppContainer.authService]）的
 * access_token 换取内容站颁发的 shadow access/refresh token，
 * 并持久化到加密存储（securePrefs）。
 *
 * 未拿到 app token 之前不发起 `/api/auth/native-login`（见 [ensureLinked]）。
 */
object ShadowAuthRepository {
  private const val PREFS = "shadow_secure_prefs" // 加密存储，含 refresh token（长效凭据）
  private const val KEY_ACCESS = "shadow_access_token"
  private const val KEY_REFRESH = "shadow_refresh_token"

  /** 链接状态。 */
  sealed interface LinkState {
    data object Idle : LinkState

    data object Linking : LinkState

    data object Linked : LinkState

    /** 没有可用的 App 登录态（本地无 app token，或换取时返回 401）。 */
    data object NeedsAppLogin : LinkState

    data class Failed(val message: String) : LinkState
  }

  /**
   * Starts as Idle. ensureLoaded switches it to Linked when a stored access token exists. link
   * moves it through Linking to Linked, NeedsAppLogin or Failed, and signOut resets it to Idle.
   */
  private val _state = MutableStateFlow<LinkState>(LinkState.Idle)
  val state: StateFlow<LinkState> = _state.asStateFlow()

  /** 内存缓存（首次使用时从加密存储加载一次）。 */
  @Volatile private var cachedAccess: String? = null

  @Volatile private var cachedRefresh: String? = null

  @Volatile private var loaded = false

  private val mutex = Mutex()
  private val gson = Gson()
  private val JSON = "application/json; charset=utf-8".toMediaType()

  private fun prefs(context: PlatformContext): KeyValueStore = context.securePrefs(PREFS)

  /**
   * Double-checked locking: the volatile flag gives a lock-free fast path, and the re-check inside
   * synchronized keeps storage from being read twice.
   */
  private fun ensureLoaded() {
    if (loaded) return
    synchronized(this) {
      if (!loaded) {
        try {
          val p = prefs(AppContainer.instance.context)
          cachedAccess = p.getString(KEY_ACCESS, null)
          cachedRefresh = p.getString(KEY_REFRESH, null)
        } catch (e: Throwable) {
          AppLog.w(
            "ShadowAuth",
            "读取内容站登录态失败：${e.message}",
          )
        }
        // The flag is set even when the read throws, so a failed load leaves both tokens null and
        // is never retried.
        loaded = true
        if (cachedAccess != null) _state.value = LinkState.Linked
      }
    }
  }

  fun getAccessToken(): String? {
    ensureLoaded()
    return cachedAccess
  }

  fun isLinked(): Boolean = getAccessToken() != null

  /**
   * A null refresh keeps the existing refresh token. The cache is updated before the write, so a
   * failed write still leaves the tokens usable in memory.
   */
  private fun save(access: String, refresh: String?) {
    cachedAccess = access
    if (refresh != null) cachedRefresh = refresh
    try {
      prefs(AppContainer.instance.context).edit().apply {
        putString(KEY_ACCESS, access)
        if (refresh != null) putString(KEY_REFRESH, refresh)
        apply()
      }
    } catch (e: Throwable) {
      AppLog.w(
        "ShadowAuth",
        "保存内容站登录态失败：${e.message}",
      )
    }
  }

  /** 清除内容站登录态（内存与加密存储）并回到 [LinkState.Idle]。 */
  fun signOut() {
    cachedAccess = null
    cachedRefresh = null
    // Marking the cache as loaded stops ensureLoaded from filling it again from storage.
    loaded = true
    try {
      // clear removes every key in this prefs file. Storage errors are ignored, so the in-memory
      // state is still reset.
      prefs(AppContainer.instance.context).edit().clear().apply()
    } catch (_: Throwable) {
    }
    _state.value = LinkState.Idle
  }

  /**
   * 确保已完成登录桥（幂等）；网络/服务失败不抛异常，结果体现在返回值与 [state] 中。
   *
   * 本地还没有 app token 时进入 [LinkState.NeedsAppLogin]，不做网络请求。
   */
  suspend fun ensureLinked(): Boolean {
    if (getAccessToken() != null) {
      _state.value = LinkState.Linked
      return true
    }
    return mutex.withLock {
      // Re-checked under the lock because a caller that waited here sees the token saved by the
      // previous holder and returns true without another request.
      if (getAccessToken() != null) return@withLock true
      link()
    }
  }

  /**
   * 若内容站还没有可用 access token 且 App token 非空，
   * 则触发登录桥并在本地保存 shadow token。
   */
  suspend fun ensureLinkedIfPossible(
    appAccessToken: () -> String? = { AppContainer.instance.authService.accessToken },
  ) {
    if (getAccessToken() != null) return
    val token = appAccessToken()
    // An empty token returns here. ensureLinked is reached only with a non-empty app token.
    if (token.isNullOrEmpty()) return
    ensureLinked()
  }

  private suspend fun link(): Boolean {
    return withContext(Dispatchers.IO) {
      val app = AppContainer.instance
      val appToken = app.authService.accessToken
      if (appToken == null) {
        // 未登录 → 不发请求
        _state.value = LinkState.NeedsAppLogin
        return@withContext false
      }
      _state.value = LinkState.Linking
      // Gives null when the name is blank or equals the default placeholder. Gson omits null map
      // values by default, so the nickname key is then left out.
      val nickname = app.authService.displayName.takeIf { it.isNotBlank() && it != "学习者" }
      val body = gson.toJson(mapOf("app_token" to appToken, "nickname" to nickname))
      val req =
        Request.Builder()
          .url("${ShadowApiClient.baseUrl()}/api/auth/native-login")
          .post(body.toRequestBody(JSON))
          .build()
      try {
        ShadowApiClient.plainOkHttp.newCall(req).execute().use { resp ->
          val s = resp.body?.string() ?: ""
          // A 401 means the app token was rejected, so it is reported as needing app login rather
          // than as a failure.
          if (resp.code == 401) {
            _state.value = LinkState.NeedsAppLogin
            return@use false
          }
          if (!resp.isSuccessful) {
            // Reads a server-supplied message if the body is JSON with a message field. Otherwise,
            // for example with a 503 and an HTML body, the fallback text containing 503 is used.
            val msg = runCatching { JsonParser.parseString(s).asJsonObject["message"].asString }.getOrNull()
            _state.value = LinkState.Failed(msg ?: "登录服务暂时不可用（${resp.code}）")
            return@use false
          }
          // A missing data object or access_token throws, and the catch below reports it as
          // Failed.
          val data = JsonParser.parseString(s).asJsonObject.getAsJsonObject("data")
          save(
            access = data["access_token"].asString,
            refresh = data["refresh_token"]?.takeIf { !it.isJsonNull }?.asString,
          )
          _state.value = LinkState.Linked
          AppLog.i("ShadowAuth", "内容站登录桥：已换到 token")
          true
        }
      } catch (e: Exception) {
        _state.value = LinkState.Failed(e.message ?: "网络错误")
        AppLog.w("ShadowAuth", "内容站登录桥失败：${e.message}")
        false
      }
    }
  }

  /**
   * 用 refresh token 同步刷新一次 access token。
   *
   * @return 新的 access token；没有 refresh token 或刷新失败时返回 null。
   */
  fun refreshAccessTokenBlocking(): String? {
    // Runs a synchronous network call on the caller's thread and does not take the mutex used by
    // ensureLinked.
    ensureLoaded()
    val refresh = cachedRefresh ?: return null
    val req =
      Request.Builder()
        .url("${ShadowApiClient.baseUrl()}/api/auth/refresh")
        .post(gson.toJson(mapOf("refresh_token" to refresh)).toRequestBody(JSON))
        .build()
    return try {
      ShadowApiClient.plainOkHttp.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) return@use null
        val s = resp.body?.string() ?: ""
        val data = JsonParser.parseString(s).asJsonObject.getAsJsonObject("data")
        val newAccess = data["access_token"].asString
        save(access = newAccess, refresh = null) // refresh 不变
        newAccess
      }
    } catch (_: Throwable) {
      null
    }
  }

  /** 把当前状态转成异常：[LinkState.Failed] → Server，其余 → LoginRequired。 */
  fun stateAsException(): ShadowApiException {
    val s = _state.value
    // The status is 0 because no HTTP code is available from the state.
    return if (s is LinkState.Failed) ShadowApiException.Server(0, s.message)
    else ShadowApiException.LoginRequired("登录后可继续")
  }
}
