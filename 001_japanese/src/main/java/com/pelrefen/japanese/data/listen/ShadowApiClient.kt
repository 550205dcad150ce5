/*
 * Builds one shared OkHttp and Retrofit stack for the API. Each request first gets the client
 * headers, then a Bearer token if it has none. On a 401, the authenticator refreshes the token and
 * retries once. plainOkHttp shares only the header interceptor, so calls made with it never carry
 * or refresh a token. staticUrl and joinStatic turn server-returned paths into absolute URLs
 * against the same trimmed base.
 */
package com.pelrefen.japanese.data.listen

import com.pelrefen.japanese.data.exam.ShadowAuthRepository
import com.pelrefen.japanese.platform.AppConfig
import java.util.concurrent.TimeUnit
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 影子英语 API client：统一 base URL（[AppConfig.shadowApiUrl]）。
 */
object ShadowApiClient {

    /** 去尾斜杠的 base。 */
    private val baseUrl = AppConfig.shadowApiUrl.trimEnd('/')

    /** 给每个请求附 X-Client-Type / X-Client-Version（从 AppConfig 读）。 */
    private val clientHeaderInterceptor = Interceptor { chain ->
        val request = chain.request().newBuilder()
            .header("X-Client-Type", AppConfig.clientType)
            .header("X-Client-Version", AppConfig.versionName)
            .build()
        // header() replaces any existing value, so each request carries exactly one of each
        // header.
        chain.proceed(request)
    }

    /** Bearer 注入：有 access token 且请求未带 Authorization 时附上。 */
    private val bearerInterceptor = Interceptor { chain ->
        val token = ShadowAuthRepository.getAccessToken()
        // The token is read on every request, so later calls pick up a refreshed token. An
        // Authorization header set by the caller always wins.
        val request = if (token != null && chain.request().header("Authorization") == null) {
            chain.request().newBuilder().header("Authorization", "Bearer $token").build()
        } else {
            chain.request()
        }
        chain.proceed(request)
    }

    /**
     * 401 → 刷新 access token 后带新 token 重试；刷新失败则登出并放弃。
     * 已重试过一次或原请求未带 Authorization 时不处理。
     */
    private val refreshAuthenticator = Authenticator { _, response ->
        if (response.priorResponse != null) return@Authenticator null // 防重试风暴
        // Requests sent without a token are not retried, so an anonymous 401 goes straight back to
        // the caller.
        if (response.request.header("Authorization") == null) return@Authenticator null

        val repo = ShadowAuthRepository
        // Runs synchronously on the OkHttp thread handling the 401 and yields null when refresh
        // fails.
        val newToken = repo.refreshAccessTokenBlocking()
        if (newToken == null) {
            // Returning null after signing out hands the original 401 response to the caller.
            repo.signOut()
            return@Authenticator null
        }
        // The retry already carries Authorization, so bearerInterceptor leaves it alone. Its
        // response has priorResponse set, so a second 401 stops at the first check.
        response.request.newBuilder()
            .header("Authorization", "Bearer $newToken")
            .build()
    }

    // Connect 20 / read 60 / call 120s。
    private val okHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(120, TimeUnit.SECONDS)
        .addInterceptor(clientHeaderInterceptor)
        .addInterceptor(bearerInterceptor)
        .authenticator(refreshAuthenticator)
        .build()

    /**
     * 只附客户端头的 client：无 Bearer 注入，也无刷新 authenticator。
     */
    internal val plainOkHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(clientHeaderInterceptor)
        .build()

    /**
     * Retrofit needs a base ending in "/". Trimming first and adding exactly one "/" avoids a
     * double slash.
     */
    internal val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl("$baseUrl/")
        .client(okHttp)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /** 类型化 service 实例（路由见 ShadowApi.kt）。 */
    val api: ShadowApi = retrofit.create(ShadowApi::class.java)

    /** 最近一次失败（诊断用）。 */
    @Volatile
    var lastFailure: String? = null

    /**
     * Returns the base without a trailing slash, unlike the one given to Retrofit.
     */
    internal fun baseUrl(): String = baseUrl

    /**
     * 给服务返回的路径补成可直接加载的绝对 URL。
     * scheme 归一化：http:// → https://。
     */
    fun staticUrl(path: String?): String? = joinStatic(baseUrl, path)

    /** 纯函数：按 path 的形式与 base 拼接；空 path 返回 null。 */
    fun joinStatic(base: String, path: String?): String? {
        if (path.isNullOrEmpty()) return null
        return when {
            path.startsWith("http://") -> "https://" + path.removePrefix("http://")
            path.startsWith("https://") -> path
            path.startsWith("//") -> "https:$path"
            path.startsWith("/") -> base + path
            else -> "$base/api/uploads/$path"
        }
    }

    /**
     * Services made here share the same headers, Bearer injection and refresh as api.
     */
    fun <T> create(service: Class<T>): T = retrofit.create(service)
}
