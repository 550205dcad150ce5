/*
 * Stand-in server for local runs and tests of the app: the content ("shadow") API. native-login
 * swaps a valid app token for short-lived access tokens and a refresh token; app-config, listening,
 * reading and the grammar knowledge base come from data/content.json and data/grammar.json; content
 * and issue reports are kept per user. Media paths stay relative (the app joins them to its base
 * URL) and are served as generated silent audio and solid-colour images.
 */
package stub

import com.google.gson.JsonObject

object Content {
  private val db get() = Main.db
  private val data get() = Data.load("content.json")
  private val grammar get() = Data.load("grammar.json")

  fun env(data: Any?) = mapOf("success" to true, "data" to data)

  // ---- tokens ----

  private fun issue(user: JsonObject): Map<String, Any?> {
    val access = randomToken()
    db.put("shadow_access", access, obj("user_id" to user.s("id"), "exp_ms" to System.currentTimeMillis() + Main.accessTtlSec * 1000))
    return mapOf("access_token" to access, "expires_in" to Main.accessTtlSec)
  }

  /** The shadow account of a call (the app user row plus "_sid"); 401 when missing, unknown or expired. */
  fun auth(c: Call): JsonObject {
    val token = c.bearer ?: throw HttpError(401, "login_required", "登录后可继续")
    val t = db.get("shadow_access", token) ?: throw HttpError(401, "token_invalid", "登录已失效")
    if (System.currentTimeMillis() > t.l("exp_ms")) throw HttpError(401, "token_expired", "登录已过期")
    return db.get("users", t.s("user_id")!!) ?: throw HttpError(401, "token_invalid", "账号不存在")
  }

  /** Anonymous calls pass; a token that is sent must still be valid, so the app refreshes on 401. */
  fun authOptional(c: Call): JsonObject? = if (c.bearer == null) null else auth(c)

  fun sid(u: JsonObject): Long = u.l("_sid")
  fun nickname(sid: Long): String = db.get("shadow_profiles", "$sid")?.s("nickname")
    ?: db.rows("users").firstOrNull { it.l("_sid") == sid }?.s("display_name") ?: "用户$sid"

  // ---- listening ----

  private fun books() = data.objs("books")
  private fun book(id: Int) = books().firstOrNull { it.i("id") == id } ?: throw HttpError(404, "not_found", "书不存在")
  private fun bookDto(b: JsonObject) = mapOf("id" to b.i("id"), "title" to b.s("title"), "is_premium" to b.b("is_premium"))
  private fun article(id: Int) = data.objs("articles").firstOrNull { it.i("id") == id } ?: throw HttpError(404, "not_found", "文章不存在")
  private fun requireAccess(c: Call, b: JsonObject) {
    // Premium books need Pro, which the stand-in never grants.
    if (b.b("is_premium") && authOptional(c)?.b("is_pro") != true) throw HttpError(403, "member_required", "该内容需要开通后阅读")
  }

  private fun lines(rows: List<com.google.gson.JsonElement>) = rows.map { it.asJsonArray }.map { a ->
    Line(a[0].asDouble, a[1].asDouble, tokens(a[2].asString), a.getOrNull(3)?.asString)
  }
  class Line(val start: Double, val end: Double, val toks: List<Tok>, val zh: String?) {
    val text get() = toks.joinToString("") { it.word }
  }
  private fun com.google.gson.JsonArray.getOrNull(i: Int) = if (i < size()) get(i) else null

  fun articleSeconds(a: JsonObject) = (lines(a.arr("subtitles")).maxOfOrNull { it.end } ?: 30.0) + 1.0

  private fun subtitles(a: JsonObject) = mapOf("subtitles" to lines(a.arr("subtitles")).map { l ->
    val times = tokenTimes(l.toks, l.start, l.end)
    mapOf("startTime" to l.start, "endTime" to l.end, "text" to l.text, "translation" to l.zh,
      "words" to l.toks.mapIndexed { i, t ->
        mapOf("word" to t.word, "reading" to t.reading, "start" to Math.round(times[i].first * 1000).toDouble(),
          "end" to Math.round(times[i].second * 1000).toDouble(), "furigana" to t.rows)
      })
  })

  private fun articleDto(a: JsonObject) = mapOf("id" to a.i("id"), "bookId" to a.i("book_id"), "title" to a.s("title"),
    "audioFile" to "audio/article-${a.i("id")}.wav", "hlsUrl" to null, "videoFile" to null,
    "coverImage" to "covers/book-${a.i("book_id")}.png", "hasSubtitle" to if (a.arr("subtitles").isEmpty()) 0 else 1)

  // ---- reading ----

  private fun readingBooks() = data.objs("reading_books")
  private fun chapters() = readingBooks().flatMap { b -> b.objs("chapters").map { b to it } }
  private fun chapterSeconds(ch: JsonObject) = (lines(ch.arr("sentences")).maxOfOrNull { it.end } ?: 30.0) + 1.0
  private fun readingBookDto(b: JsonObject) = mapOf("id" to b.i("id"), "title" to b.s("title"), "author" to b.s("author"),
    "cover_image" to "covers/reading-${b.i("id")}.png", "description" to b.s("description"),
    "difficulty_level" to b.s("difficulty_level"), "total_chapters" to b.objs("chapters").size)

  // ---- grammar knowledge base ----

  fun points() = grammar.objs("points")
  fun levelOf(p: JsonObject) = p.s("level") ?: ""
  private fun levelMatches(p: JsonObject, level: String?) = level == null ||
    levelOf(p).equals(if (level.uppercase().startsWith("N")) level else "N$level", ignoreCase = true)
  private fun pointSummary(p: JsonObject) = mapOf("id" to p.i("id"), "pattern" to p.s("pattern"), "meaning" to p.s("meaning"),
    "level" to levelOf(p), "jlpt_level" to levelOf(p).drop(1).toIntOrNull(), "category" to p.s("category"))
  fun pointDetail(p: JsonObject) = pointSummary(p) + mapOf("connection" to p.s("connection"), "explanation" to p.s("explanation"),
    "usage_notes" to p.s("usage_notes"), "common_mistakes" to p.s("common_mistakes"), "similar_grammar" to p.get("similar"),
    "examples" to p.arr("examples").mapIndexed { i, e ->
      val a = e.asJsonArray
      mapOf("id" to p.i("id") * 100 + i + 1, "sentence_ja" to a[0].asString, "sentence_cn" to a[1].asString, "is_core" to (i == 0))
    })

  // ---- reports ----

  private fun reportRow(id: Long) = db.get("reports", "$id")
  fun reportsOf(sid: Long) = db.rows("reports").filter { it.l("sid") == sid }
  fun addReport(sid: Long, c: Call, fields: JsonObject): JsonObject {
    val id = db.next("report")
    fields.set("id", id).set("sid", sid).set("status", "pending").set("reply", null).set("awarded", 0)
      .set("unread", false).set("created_at", nowIso()).set("client_label", c.header("X-Client-Type"))
    println("[content] report #$id from user $sid: ${fields.s("source")} ${fields.s("kind")} ${fields.s("text")}")
    return db.put("reports", "$id", fields)
  }
  private fun targetKey(q: Map<String, String>) = if (q["target_type"] == "article") "article:${q["article_id"]}:${q["seq"]}"
    else "${q["target_type"]}:${q["target_id"]}"
  private fun statusLabel(s: String?) = when (s) { "accepted" -> "已采纳"; "rejected" -> "未采纳"; else -> "待处理" }

  fun routes(r: Router) {
    r.post("api/auth/native-login") { c ->
      val user = Admin.userForToken(c.body.s("app_token") ?: "") ?: throw HttpError(401, "app_token_invalid", "App 登录已失效")
      c.body.s("nickname")?.takeIf { it.isNotBlank() }?.let { db.put("shadow_profiles", "${user.l("_sid")}", obj("nickname" to it)) }
      val refresh = randomToken()
      db.put("shadow_refresh", refresh, obj("user_id" to user.s("id")))
      env(issue(user) + ("refresh_token" to refresh))
    }
    r.post("api/auth/refresh") { c ->
      val row = db.get("shadow_refresh", c.body.s("refresh_token") ?: "") ?: throw HttpError(401, "refresh_invalid", "请重新登录")
      val user = db.get("users", row.s("user_id")!!) ?: throw HttpError(401, "refresh_invalid", "账号不存在")
      env(issue(user))
    }
    r.get("api/client/{client}/app-config") { c ->
      authOptional(c)
      val surfaces = data.getAsJsonObject("surfaces").entrySet().associate { "${c.p("client")}.${it.key}" to it.value.asBoolean }
      val free = data.b("free_access")
      val payload = mapOf("surfaces" to surfaces, "free_access" to free, "signature" to sha256(gson.toJson(surfaces) + free).take(32))
      val body = gson.toJson(env(payload))
      val etag = "\"" + sha256(body).take(16) + "\""
      if (c.header("If-None-Match") == etag) Raw(ByteArray(0), Router.JSON, 304, mapOf("ETag" to etag))
      else Raw(body.toByteArray(), Router.JSON, 200, mapOf("ETag" to etag))
    }

    r.get("api/client/categories") { c ->
      authOptional(c)
      env(page(data.objs("categories").map { it.clean() }, c.qi("page", 1), c.qi("per_page", 100)))
    }
    r.get("api/client/book/list") { c ->
      authOptional(c)
      env(page(books().map { bookDto(it) }, c.qi("page", 1), c.qi("per_page", 50)))
    }
    r.get("api/client/category/{id}/books") { c ->
      authOptional(c)
      val id = c.pi("id")
      if (data.objs("categories").none { it.i("id") == id }) throw HttpError(404, "not_found", "分类不存在")
      env(page(books().filter { it.i("category_id") == id }.map { bookDto(it) }, c.qi("page", 1), c.qi("per_page", 50)))
    }
    r.get("api/client/book/{id}/articles") { c ->
      val b = book(c.pi("id")); requireAccess(c, b)
      env(page(data.objs("articles").filter { it.i("book_id") == b.i("id") }.map { articleDto(it) }, c.qi("page", 1), c.qi("per_page", 100)))
    }
    r.get("api/client/article/{id}/subtitles") { c ->
      val a = article(c.pi("id")); requireAccess(c, book(a.i("book_id")))
      env(subtitles(a))
    }
    r.get("api/client/article/{id}/wxacode") { c -> Raw(Media.png("wxacode-" + article(c.pi("id")).i("id"), 280, 280), "image/png") }

    r.get("book/api/books") { c ->
      authOptional(c)
      val q = c.q("search")?.lowercase(); val level = c.q("difficulty")?.uppercase()
      val list = readingBooks().filter { b ->
        (q == null || listOf("title", "author", "description").any { b.s(it)?.lowercase()?.contains(q) == true }) &&
          (level == null || b.s("difficulty_level").orEmpty().uppercase().split(',', '、', ' ').map { it.trim() }.contains(level))
      }.map { readingBookDto(it) }
      env(page(list, c.qi("page", 1), c.qi("per_page", 60)))
    }
    r.get("book/api/book/{id}") { c ->
      authOptional(c)
      val b = readingBooks().firstOrNull { it.i("id") == c.pi("id") } ?: throw HttpError(404, "not_found", "书不存在")
      env(readingBookDto(b) + ("chapters" to b.objs("chapters").map { ch ->
        mapOf("id" to ch.i("id"), "chapter_number" to ch.i("chapter_number"), "title" to ch.s("title"), "duration" to chapterSeconds(ch))
      }))
    }
    r.get("book/api/chapter/{id}/sentences") { c ->
      authOptional(c)
      val (b, ch) = chapters().firstOrNull { it.second.i("id") == c.pi("id") } ?: throw HttpError(404, "not_found", "章节不存在")
      val sentences = lines(ch.arr("sentences")).mapIndexed { i, l ->
        val times = tokenTimes(l.toks, l.start, l.end)
        mapOf("id" to ch.i("id") * 100 + i + 1, "sentence_order" to i + 1, "japanese_text" to l.text, "chinese_translation" to l.zh,
          "furigana_html" to rubyHtml(l.toks), "audio_start_time" to l.start, "audio_end_time" to l.end,
          "words" to l.toks.mapIndexed { j, t ->
            mapOf("word" to t.word, "reading" to t.reading, "word_order" to j + 1, "start_time" to times[j].first, "end_time" to times[j].second)
          })
      }
      env(mapOf("chapter" to mapOf("id" to ch.i("id"), "book_id" to b.i("id"), "chapter_number" to ch.i("chapter_number"),
        "title" to ch.s("title"), "audio_path" to "chapter-${ch.i("id")}.wav", "duration" to chapterSeconds(ch)), "sentences" to sentences))
    }

    // media named by the data above: silent audio of the right length, plain cover images, exports
    r.get("api/uploads/**") { c ->
      val path = c.p("**")
      val name = path.substringAfterLast('/')
      Regex("article-(\\d+)\\.wav").matchEntire(name)?.let { m ->
        return@get Raw(Media.silentWav(articleSeconds(article(m.groupValues[1].toInt()))), "audio/wav")
      }
      Regex("chapter-(\\d+)\\.wav").matchEntire(name)?.let { m ->
        val ch = chapters().firstOrNull { it.second.i("id") == m.groupValues[1].toInt() } ?: throw HttpError(404, "not_found", "没有这个音频")
        return@get Raw(Media.silentWav(chapterSeconds(ch.second)), "audio/wav")
      }
      if (path.startsWith("covers/") && name.endsWith(".png")) return@get Raw(Media.png(name), "image/png")
      if (path.startsWith("exports/")) {
        val e = db.get("exports", name.removeSuffix(".txt")) ?: throw HttpError(404, "not_found", "导出已失效")
        if (System.currentTimeMillis() > e.l("exp_ms")) throw HttpError(404, "expired", "导出已过期")
        return@get Raw(e.s("text")!!.toByteArray(), "text/plain; charset=utf-8")
      }
      throw HttpError(404, "not_found", "文件不存在")
    }

    // grammar knowledge base: no envelope
    r.get("api/grammar/list") { c ->
      authOptional(c)
      val all = points().filter { levelMatches(it, c.q("level")) }.map { pointSummary(it) }
      val per = c.qi("per_page", 20).coerceIn(1, 200); val p = c.qi("page", 1).coerceAtLeast(1)
      page(all, p, per) + mapOf("page" to p, "per_page" to per, "pages" to maxOf(1, (all.size + per - 1) / per))
    }
    r.get("api/grammar/search") { c ->
      authOptional(c)
      val q = (c.q("q") ?: throw HttpError(400, "q_required", "缺少 q")).trim().trim('〜', '~', '～')
      val hits = points().filter { p -> listOf("pattern", "meaning", "explanation").any { p.s(it)?.contains(q, ignoreCase = true) == true } }
      mapOf("results" to hits.take(c.qi("limit", 20)).map { pointDetail(it) })
    }
    r.get("api/grammar/{id}") { c ->
      authOptional(c)
      pointDetail(points().firstOrNull { it.i("id") == c.pi("id") } ?: throw HttpError(404, "not_found", "语法不存在"))
    }

    // content and issue reports, the user's reports, the board
    r.get("api/client/content-report/meta") { c ->
      val sid = sid(auth(c)); val type = c.q("target_type") ?: throw HttpError(400, "target_type_required", "缺少 target_type")
      val labels = data.getAsJsonObject("report_kinds").getAsJsonObject(type) ?: throw HttpError(400, "bad_target", "不支持的举报对象")
      val mine = reportsOf(sid).lastOrNull { it.s("source") == "content" && it.s("target_key") == targetKey(c.query) }
      env(mapOf("reported" to (mine != null), "kinds" to mine?.strs("kinds"), "body" to mine?.s("body"), "status" to mine?.s("status"),
        "reply" to mine?.s("reply"), "kind_labels" to labels, "token_surface" to mine?.s("token_surface"),
        "claimed_kind" to mine?.s("claimed_kind"), "claimed" to mine?.s("claimed"), "awarded" to mine?.i("awarded"),
        "reward_hint" to data.s("reward_hint")))
    }
    r.post("api/client/content-report/") { c ->
      val sid = sid(auth(c)); val b = c.body
      val type = b.s("target_type") ?: throw HttpError(400, "target_type_required", "缺少 target_type")
      val labels = data.getAsJsonObject("report_kinds").getAsJsonObject(type) ?: throw HttpError(400, "bad_target", "不支持的举报对象")
      val kinds = b.strs("kinds")
      if (kinds.isEmpty() || kinds.any { !labels.has(it) }) throw HttpError(400, "bad_kinds", "请选择问题类型")
      val key = targetKey(mapOf("target_type" to type, "target_id" to b.s("target_id").orEmpty(), "article_id" to b.s("article_id").orEmpty(), "seq" to b.s("seq").orEmpty()))
      val fields = b.copy().set("source", "content").set("kind", kinds.first()).set("target_key", key)
        .set("claim", b.s("claimed")?.let { "${b.s("token_surface")} → $it" })
      reportsOf(sid).lastOrNull { it.s("source") == "content" && it.s("target_key") == key && it.s("status") == "pending" }
        ?.let { db.remove("reports", it.s("id")!!) }
      addReport(sid, c, fields)
      env(mapOf("reported" to true, "kinds" to kinds, "summary" to "已收到：" + kinds.joinToString("、") { labels.s(it)!! },
        "status" to "pending", "reward_hint" to data.s("reward_hint")))
    }
    r.get("api/client/issue-report/meta") { c -> authOptional(c); env(mapOf("kind_labels" to data.get("issue_kinds"))) }
    r.post("api/client/issue-report/") { c ->
      val sid = sid(auth(c)); val b = c.body
      val kind = b.s("kind")?.takeIf { data.getAsJsonObject("issue_kinds").has(it) } ?: throw HttpError(400, "bad_kind", "请选择类型")
      if (b.s("action").orEmpty().trim().length < 5 || b.s("result").orEmpty().trim().length < 5) throw HttpError(400, "too_short", "请多写几个字")
      val row = addReport(sid, c, b.copy().set("source", "issue").set("text", b.s("action")).set("claim", b.s("result")))
      env(mapOf("id" to row.i("id"), "reported" to true, "status" to "pending",
        "summary" to "已收到你的${data.getAsJsonObject("issue_kinds").s(kind)}，编号 #${row.i("id")}"))
    }
    r.get("api/client/reports/summary") { c ->
      val mine = reportsOf(sid(auth(c)))
      env(mapOf("total" to mine.size, "points" to mine.sumOf { it.i("awarded") }, "unread" to mine.count { it.b("unread") }))
    }
    r.get("api/client/reports/mine") { c ->
      val mine = reportsOf(sid(auth(c))).sortedByDescending { it.l("id") }.take(c.qi("limit", 20))
      env(mapOf("items" to mine.map { m ->
        mapOf("id" to m.i("id"), "source" to m.s("source"), "kind" to m.s("kind"), "text" to m.s("text"), "claim" to m.s("claim"),
          "status" to m.s("status"), "status_label" to statusLabel(m.s("status")), "reply" to m.s("reply"), "awarded" to m.i("awarded"),
          "created_at" to m.s("created_at"), "client_label" to m.s("client_label"), "unread" to m.b("unread"))
      }))
    }
    r.get("api/client/reports/board") { c ->
      authOptional(c)
      val days = c.qi("days", 30).coerceIn(1, 365)
      val from = java.time.OffsetDateTime.now().minusDays(days.toLong())
      val rows = db.rows("reports").filter { it.s("status") == "accepted" && (parseTime(it.s("resolved_at"))?.isAfter(from) == true) }
        .groupBy { it.l("sid") }.map { (sid, list) -> Triple(sid, list.size, list.sumOf { it.i("awarded") }) }
        .sortedWith(compareByDescending<Triple<Long, Int, Int>> { it.third }.thenByDescending { it.second })
      env(mapOf("days" to days, "items" to rows.take(50).mapIndexed { i, (sid, n, pts) ->
        mapOf("rank" to i + 1, "user_id" to sid, "name" to nickname(sid), "accepted" to n, "points" to pts)
      }))
    }
    r.post("api/client/reports/read") { c ->
      val mine = reportsOf(sid(auth(c))).filter { it.b("unread") }
      mine.forEach { it.addProperty("unread", false) }
      env(mapOf("updated" to mine.size))
    }
    // Stand-in only (no app caller): settle a report as a reviewer would, so replies and points can be tried.
    r.post("stub/reports/{id}/resolve") { c ->
      val row = reportRow(c.p("id").toLongOrNull() ?: 0) ?: throw HttpError(404, "not_found", "没有这个报告")
      val status = c.body.s("status")?.takeIf { it in setOf("accepted", "rejected") } ?: throw HttpError(400, "bad_status", "status 应为 accepted 或 rejected")
      row.set("status", status).set("reply", c.body.s("reply")).set("awarded", if (status == "accepted") c.body.i("awarded", 10) else 0)
        .set("unread", true).set("resolved_at", nowIso())
      env(row.clean())
    }
  }
}
