/*
 * Turns an incoming deep-link URI into a NavHost route string, or null when the link is not
 * recognised. routeFor splits the URI into non-blank path segments and an optional id query value,
 * then routeForParts dispatches on scheme and host. The string overload parses raw text first and
 * returns null for malformed input. Two private helpers resolve word ids and read the target level
 * from the settings preferences through the app container.
 */
package com.pelrefen.japanese.ui.navigation

import com.pelrefen.japanese.AppContainer
import java.net.URI
import java.time.LocalDate

/**
 * 深链 → NavHost 路由的**纯解析**。
 *
 * 路由表（scheme `pelrefen`，按 host 分发）：
 *  - `review`         → Review
 *  - `study`          → Study
 *  - `library`        → Library
 *  - `ask`            → Ask
 *  - `challenge/<id>` → ChallengeAccept
 *  - `trap`           → Home
 *  - `home`           → Home（第二次启动只带 show 时）
 *  - `word/<id>`      → WordDetail（或 `word?id=<id>`）
 *  - `stats`          → Stats
 *  - `transcribe`     → AudioTranscribe
 *  - `calendar/<date>`→ DailyBrowse
 *
 * 另支持 `https://<站点>/challenge/<id>` → ChallengeAccept。其它 scheme / host 一律返 null。
 */
object AppDeepLink {

    /** 解析 [uri] → NavHost 路由串；无法识别返 null。
     *
     * `word` 的 id 可在 query 里（`pelrefen://word?id=...`），其它路由用 path 段。
     */
    fun routeFor(uri: URI): String? {
        // The leading slash produces an empty first element, and blank elements are filtered out,
        // so a path of "//42/" becomes ["42"].
        val path = uri.path.orEmpty().split('/').filter { it.isNotBlank() }
        // 收集单参数 id（用于 word 路由）。query 片段形如 "a=1&id=2"。
        val queryId: String? = uri.rawQuery
            ?.split('&')
            ?.firstNotNullOfOrNull { pair ->
                val (k, v) = pair.split('=', limit = 2).let { it[0] to (it.getOrElse(1) { "" }) }
                // The first pair whose key is exactly "id" wins, so "a=1&id=2&id=3" gives "2". A
                // bare "id" with no "=" gives an empty string, which later fails number parsing.
                // The raw query is not percent-decoded.
                if (k == "id") v else null
            }
        // When the URI has no parsed host, its authority is used instead.
        return routeForParts(uri.scheme, uri.host ?: uri.authority, path, queryId)
    }

    /** 便捷重载：字符串无法解析为 [URI] 时返 null。 */
    fun routeFor(raw: String): String? = runCatching { URI(raw) }.getOrNull()?.let { routeFor(it) }

    /**
     * 供已持分解片段的调用方直接归一。
     *  - [scheme]：`pelrefen` 走路由表；`https` 仅识别 challenge 链接；其它 → null
     *  - [host] + [pathSegments]：命中路由表则归 NavHost route；未命中 null
     *  - [wordQueryId]：`word?id=` 形（路由在 host、id 在 query）
     *  - [level]：可选目标级别；缺省读设置中的目标级别
     */
    internal fun routeForParts(
        scheme: String?,
        host: String?,
        pathSegments: List<String>,
        wordQueryId: String?,
        level: String? = null,
    ): String? {
        // This branch always returns, even for an unknown host, so the https check below never
        // sees this scheme.
        if (scheme == "pelrefen") {
            // Review and study use the explicit level if given, otherwise the settings target
            // level. Calendar falls back to today's ISO date unless the last segment looks like
            // yyyy-MM-dd.
            return when (host) {
                "review" -> com.pelrefen.japanese.ui.navigation.Screen.Review.createRoute(level ?: currentTargetLevel())
                "study" -> com.pelrefen.japanese.ui.navigation.Screen.Study.createRoute(level ?: currentTargetLevel(), "经典模式")
                "library" -> com.pelrefen.japanese.ui.navigation.Screen.Library.route
                "ask" -> com.pelrefen.japanese.ui.navigation.Screen.Ask.route
                // 「挑战好友」→ ChallengeAccept(recordId)（path /<recordId>，id 非空才命中）
                "challenge" -> pathSegments.lastOrNull()?.takeIf { it.isNotBlank() }
                    ?.let { com.pelrefen.japanese.ui.navigation.Screen.ChallengeAccept.createRoute(it) }
                // 「陷阱」→ 首页
                "trap" -> com.pelrefen.japanese.ui.navigation.Screen.Home.route
                "home" -> Screen.Home.route
                // word 详情：/word?id=xxx 或 /word/xxx
                "word" -> wordId(wordQueryId, pathSegments)?.let {
                    com.pelrefen.japanese.ui.navigation.Screen.WordDetail.createRoute(it)
                }
                "stats" -> com.pelrefen.japanese.ui.navigation.Screen.Stats.route
                // 音频转写
                "transcribe" -> com.pelrefen.japanese.ui.navigation.Screen.AudioTranscribe.route
                // 指定日期整理页；日期缺失或格式不符时用今天
                "calendar" -> Screen.DailyBrowse.createRoute(pathSegments.lastOrNull()
                    ?.takeIf { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) } ?: LocalDate.now().toString())
                else -> null
            }
        }
        // 网页挑战链接：https://<站点>/challenge/<id>
        if (scheme == "https" && host == "app-links.example" &&
            pathSegments.size >= 2 && pathSegments[0] == "challenge"
        ) {
            // Only the second segment is used, so extra trailing segments such as /challenge/7/x
            // are ignored.
            return com.pelrefen.japanese.ui.navigation.Screen.ChallengeAccept.createRoute(pathSegments[1])
        }
        return null
    }

    /** word 路由的 id：query（`/word?id=xxx`）优先，其次 path 首段（`/word/<id>`）。仅正整数。 */
    private fun wordId(queryIdRaw: String?, pathSegments: List<String>): Long? {
        // The query id takes precedence, so "?id=7" with path "/9" gives 7. A zero, negative or
        // non-numeric query value falls through to the path.
        queryIdRaw?.toLongOrNull()?.takeIf { it > 0 }?.let { return it }
        // Unlike challenge, which reads the last segment, the word id comes from the first
        // segment.
        return pathSegments.firstOrNull()?.toLongOrNull()?.takeIf { it > 0 }
    }

    /** 设置中记录的目标级别；读取失败或未设置时返 "N5"。 */
    private fun currentTargetLevel(): String {
        // Any exception from the container or the preferences read yields "N5", and so does a
        // missing key.
        return runCatching {
            AppContainer.instance.prefs("settings").getString("jlpt_target", "N5") ?: "N5"
        }.getOrDefault("N5")
    }
}
