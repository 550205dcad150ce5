/*
 * Stand-in server for local runs and tests of the app: the admin API (every path under /api/).
 * Accounts are a plain sign-in stand-in (any email and password; login codes are printed to the
 * console), tokens are random and checked on each call, and sync, social and feedback keep what
 * each user sends. Experiments, announcements, releases and the word dictionary come from
 * data/admin.json. Billing never grants Pro.
 */
package stub

import com.google.gson.JsonObject
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.Base64
import java.util.UUID

object Admin {
  private val db get() = Main.db
  private val data get() = Data.load("admin.json")
  private const val MAX_DEVICES = 5

  // ---- accounts and tokens ----

  fun userJson(u: JsonObject) = u.pick("id", "email", "display_name", "avatar_url", "is_pro")

  /** The signed-in user of a call; 401 when the token is missing, unknown or its device revoked. */
  fun auth(c: Call): JsonObject {
    val token = c.bearer ?: throw HttpError(401, "not_authenticated", "请先登录")
    val t = db.get("tokens", token) ?: throw HttpError(401, "invalid_token", "登录已失效，请重新登录")
    val user = db.get("users", t.s("user_id")!!) ?: throw HttpError(401, "invalid_token", "账号不存在")
    val dev = db.get("devices:${user.s("id")}", t.s("device_id") ?: "")
    if (dev != null && dev.b("revoked")) throw HttpError(401, "device_revoked", "该设备已被移除")
    dev?.addProperty("last_seen_at", nowIso())
    return user.copy().also { it.addProperty("_device", t.s("device_id")) }
  }

  private fun uid(c: Call) = auth(c).s("id")!!

  fun authOrNull(c: Call): JsonObject? = if (c.bearer == null) null else runCatching { auth(c) }.getOrNull()

  /** The account behind an app token, for the content server's native login. */
  fun userForToken(token: String): JsonObject? = runCatching {
    val t = db.get("tokens", token) ?: return null
    val user = db.get("users", t.s("user_id")!!) ?: return null
    if (db.get("devices:${user.s("id")}", t.s("device_id") ?: "")?.b("revoked") == true) null else user
  }.getOrNull()

  private fun userByEmail(email: String) = db.rows("users").firstOrNull { it.s("email").equals(email.trim(), ignoreCase = true) }

  private fun newUser(email: String, password: String?, name: String?): JsonObject {
    val id = UUID.randomUUID().toString()
    val salt = randomToken(8)
    val u = obj(
      "id" to id, "email" to email.trim(), "display_name" to (name?.takeIf { it.isNotBlank() } ?: email.substringBefore('@')),
      "avatar_url" to null, "is_pro" to false, "created_at" to nowIso(),
      "_salt" to salt, "_hash" to password?.let { sha256(salt + it) }, "_sid" to db.next("shadow_user"),
    )
    return db.put("users", id, u)
  }

  /** Issues a token bound to the device named in the body; the oldest device drops out past the limit. */
  private fun session(user: JsonObject, body: JsonObject): Map<String, Any?> {
    val uid = user.s("id")!!
    val deviceId = body.s("device_id") ?: "unknown-device"
    val table = "devices:$uid"
    val dev = db.get(table, deviceId) ?: obj("device_id" to deviceId, "created_at" to nowIso())
    dev.set("device_name", body.s("device_name")).set("platform", body.s("platform") ?: "unknown")
      .set("last_seen_at", nowIso()).set("revoked", false)
    db.put(table, deviceId, dev)
    val active = db.rows(table).filter { !it.b("revoked") }.sortedBy { it.s("last_seen_at") }
    active.dropLast(MAX_DEVICES).forEach { it.addProperty("revoked", true); println("[admin] device ${it.s("device_id")} of $uid revoked (over $MAX_DEVICES devices)") }
    val token = randomToken()
    db.put("tokens", token, obj("user_id" to uid, "device_id" to deviceId, "created_at" to nowIso()))
    return mapOf("access_token" to token, "user" to userJson(user))
  }

  private fun mask(target: String): String = if ('@' in target) {
    val name = target.substringBefore('@')
    name.take(2) + "***@" + target.substringAfter('@')
  } else target.take(3) + "****" + target.takeLast(4)

  private fun sendCode(c: Call): Any {
    val target = c.body.s("target")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "target_required", "请填写邮箱或手机号")
    val now = System.currentTimeMillis()
    val old = db.get("codes", target)
    if (old != null && now - old.l("sent_ms") < 60_000) throw HttpError(429, "code_too_frequent", "发送太频繁，请稍后再试")
    val day = today().toString()
    val count = if (old?.s("day") == day) old.i("day_count") else 0
    if (count >= 10) throw HttpError(429, "code_daily_limit", "今天的验证码次数已用完")
    val code = randomDigits(6)
    db.put("codes", target, obj("code" to code, "sent_ms" to now, "expires_ms" to now + 300_000, "attempts" to 0, "day" to day, "day_count" to count + 1))
    println("[admin] ==> login code for $target: $code (valid 5 minutes)")
    return mapOf("ok" to true, "expires_in" to 300, "resend_interval" to 60, "masked_target" to mask(target))
  }

  private fun codeLogin(c: Call): Any {
    val b = c.body
    val target = b.s("target")?.trim().orEmpty()
    val row = db.get("codes", target) ?: throw HttpError(400, "code_invalid", "验证码不正确")
    if (System.currentTimeMillis() > row.l("expires_ms")) throw HttpError(400, "code_expired", "验证码已过期")
    if (row.i("attempts") >= 5) throw HttpError(400, "code_attempts_exceeded", "错误次数过多，请重新获取验证码")
    if (row.s("code") != b.s("code")?.trim()) {
      row.addProperty("attempts", row.i("attempts") + 1)
      throw HttpError(400, "code_invalid", "验证码不正确")
    }
    db.remove("codes", target)
    val user = userByEmail(target) ?: newUser(target, null, b.s("display_name"))
    return session(user, b)
  }

  // ---- per-user stats (sync data) used by social ----

  private fun stats(uid: String) = db.rows("u:$uid:daily_stats")
  private fun streak(uid: String, asOf: LocalDate = today()): Int {
    val days = stats(uid).filter { it.b("checked_in") }.mapNotNull { runCatching { LocalDate.parse(it.s("date")) }.getOrNull() }.toSet()
    var d = if (asOf in days) asOf else asOf.minusDays(1)
    var n = 0
    while (d in days) { n++; d = d.minusDays(1) }
    return n
  }
  private fun sumSince(uid: String, from: LocalDate?, field: String) =
    stats(uid).filter { from == null || (runCatching { LocalDate.parse(it.s("date")) }.getOrNull() ?: LocalDate.MIN) >= from }.sumOf { it.i(field) }
  private fun weekStart() = today().with(DayOfWeek.MONDAY)
  private fun blocked(uid: String) = db.rows("blocks").filter { it.s("user_id") == uid }.mapNotNull { it.s("blocked_id") }.toSet()
  private fun name(uid: String) = db.get("users", uid)?.s("display_name") ?: "已注销用户"

  private fun leaderboard(c: Call): Any {
    val me = auth(c); val uid = me.s("id")!!
    val from = when (c.q("period")) { "monthly" -> today().withDayOfMonth(1); "all_time" -> null; else -> weekStart() }
    val hidden = blocked(uid)
    val all = db.rows("users").filter { it.s("id") !in hidden }.map { u ->
      val id = u.s("id")!!
      mapOf("id" to id, "display_name" to u.s("display_name").orEmpty(), "avatar_url" to u.s("avatar_url"),
        "weekly_words" to sumSince(id, from, "words_learned"), "weekly_minutes" to sumSince(id, from, "study_minutes"),
        "streak" to streak(id))
    }.filter { it["id"] == uid || (it["weekly_words"] as Int) + (it["weekly_minutes"] as Int) > 0 }
      .sortedWith(compareByDescending<Map<String, Any?>> { it["weekly_words"] as Int }.thenByDescending { it["weekly_minutes"] as Int })
      .mapIndexed { i, e -> e + ("rank" to i + 1) }
    val mine = all.firstOrNull { it["id"] == uid }
    return mapOf("entries" to all.take(50), "my_rank" to mine?.get("rank"), "my_entry" to mine)
  }

  private fun profile(c: Call): Any {
    auth(c)
    val u = db.get("users", c.p("userId")) ?: throw HttpError(404, "user_not_found", "用户不存在")
    val id = u.s("id")!!
    val checkins = stats(id).filter { it.b("checked_in") }.sortedByDescending { it.s("date") }.take(7).map {
      mapOf("date" to it.s("date"), "words_learned" to it.i("words_learned"), "streak" to streak(id, LocalDate.parse(it.s("date"))))
    }
    return mapOf("id" to id, "display_name" to u.s("display_name").orEmpty(), "avatar_url" to u.s("avatar_url"), "jlpt_target" to null,
      "total_mastered" to db.rows("u:$id:word_progress").count { it.s("status") == "mastered" },
      "study_streak" to streak(id), "total_study_minutes" to sumSince(id, null, "study_minutes"),
      "achievements" to emptyList<Any>(), "recent_checkins" to checkins)
  }

  /** Plaza posts are the check-ins users have uploaded as daily stats. */
  private fun plaza(c: Call): Any {
    val me = auth(c)
    val hidden = blocked(me.s("id")!!)
    return db.rows("users").filter { it.s("id") !in hidden }.flatMap { u ->
      val id = u.s("id")!!
      stats(id).filter { it.b("checked_in") }.map { s ->
        mapOf("id" to "$id:${s.s("date")}", "user_id" to id, "display_name" to u.s("display_name").orEmpty(),
          "avatar_url" to u.s("avatar_url"), "image_url" to null, "storage_path" to null,
          "words_learned" to s.i("words_learned"), "streak" to streak(id, LocalDate.parse(s.s("date"))),
          "date" to s.s("date"), "created_at" to (s.s("_at") ?: nowIso()))
      }
    }.sortedWith(compareByDescending<Map<String, Any?>> { it["date"] as String }.thenByDescending { it["created_at"] as String })
      .take(c.qi("limit", 30))
  }

  // ---- challenges and groups ----

  private fun challenge(id: String): JsonObject {
    val ch = db.get("challenges", id) ?: throw HttpError(404, "challenge_not_found", "挑战不存在")
    if (ch.s("status") in setOf("pending", "accepted") && (parseTime(ch.s("expires_at"))?.isBefore(java.time.OffsetDateTime.now()) == true)) {
      ch.addProperty("status", "expired")
    }
    return ch
  }

  private fun groupJson(g: JsonObject, viewer: String) = g.clean().also {
    val members = db.rows("group_members").filter { m -> m.s("group_id") == g.s("id") }
    it.addProperty("member_count", members.size)
    if (!g.b("is_public") && members.none { m -> m.s("user_id") == viewer }) it.add("invite_code", null)
  }
  private fun groupOf(c: Call, key: String = "groupId") = db.get("groups", c.p(key)) ?: throw HttpError(404, "group_not_found", "小组不存在")
  private fun members(gid: String) = db.rows("group_members").filter { it.s("group_id") == gid }
  private fun requireMember(gid: String, uid: String) {
    if (members(gid).none { it.s("user_id") == uid }) throw HttpError(403, "not_a_member", "你不在这个小组里")
  }

  private fun goal(gid: String): Any {
    val week = weekStart()
    val ms = members(gid).map { m ->
      val id = m.s("user_id")!!
      mapOf("user_id" to id, "display_name" to name(id), "weekly_words" to sumSince(id, week, "words_learned"))
    }.sortedByDescending { it["weekly_words"] as Int }
    val g = db.get("group_goals", "$gid|$week")
    return mapOf("target_words" to g?.i("target_words"), "current_words" to ms.sumOf { it["weekly_words"] as Int },
      "week_start" to week.toString(), "members" to ms)
  }

  // ---- sync ----

  /** Stores each row under its key (only rows whose key is new when onlyNew); returns how many were stored. */
  private fun upsertAll(table: String, rows: List<JsonObject>, onlyNew: Boolean = false, key: (JsonObject) -> String?): Int {
    var n = 0
    rows.forEach { r ->
      val k = key(r) ?: return@forEach
      if (onlyNew && db.get(table, k) != null) return@forEach
      r.addProperty("_at", nowIso()); db.put(table, k, r); n++
    }
    return n
  }

  /** Rows changed after the cursor (a "_seq" high-water mark) or after since (updated_at), oldest first. */
  private fun changed(c: Call, vararg tables: String): Pair<List<List<JsonObject>>, Long?> {
    val cursor = c.q("cursor")?.toLongOrNull() ?: 0L
    val since = parseTime(c.q("since"))
    val lists = tables.map { t ->
      db.rows(t).filter { it.l("_seq") > cursor && (since == null || (parseTime(it.s("updated_at"))?.isAfter(since) ?: true)) }
        .sortedBy { it.l("_seq") }
    }
    // One page: at most 1000 rows in all; the cursor is the last row handed out.
    val limit = 1000
    var left = limit
    val paged = lists.map { l -> l.take(left).also { left -= it.size } }
    val last = paged.flatten().maxOfOrNull { it.l("_seq") }
    return paged.map { l -> l.map { it.clean() } } to (last ?: cursor.takeIf { it > 0 })
  }

  private fun contentKey(r: JsonObject) = "${r.s("content_type")}|${r.s("content_id")}|${r.s("dimension")}"

  // ---- data-file answers ----

  private fun announcements(c: Call): Any {
    val platform = c.q("platform")
    val items = data.objs("announcements").filter { a -> a.strs("platforms").let { it.isEmpty() || platform in it } }.map { it.clean().also { o -> o.remove("platforms") } }
    // The ETag names the items; server_time alone changing is no change.
    val etag = "\"" + sha256(gson.toJson(items)).take(16) + "\""
    if (c.header("If-None-Match") == etag) return Raw(ByteArray(0), Router.JSON, 304, mapOf("ETag" to etag))
    return Raw(gson.toJson(mapOf("server_time" to nowIso(), "items" to items)).toByteArray(), Router.JSON, 200, mapOf("ETag" to etag))
  }

  private fun release(c: Call): Any {
    val platform = c.q("platform") ?: "linux"
    val r = data.getAsJsonObject("desktop_releases").getAsJsonObject(platform) ?: throw HttpError(404, "no_release", "没有这个平台的版本")
    val version = r.s("version")!!
    return mapOf("latest_version" to version,
      "update_available" to isNewer(version, c.q("version") ?: "0"),
      "force_update" to r.b("force_update"), "notes" to r.strs("notes"),
      "download" to mapOf("url" to "${c.baseUrl}/api/app/desktop/download/$platform/${r.s("file")}",
        "size" to installer(platform).size.toLong(), "version" to version))
  }

  /** The installer stand-in: a small text file naming the release (no real installer is shipped). */
  private fun installer(platform: String): ByteArray {
    val r = data.getAsJsonObject("desktop_releases").getAsJsonObject(platform) ?: throw HttpError(404, "no_release", "没有这个平台的版本")
    return ("Stand-in installer for local tests (not a real package).\nplatform=$platform\nversion=${r.s("version")}\n" +
      r.strs("notes").joinToString("\n") { "- $it" } + "\n").toByteArray()
  }

  fun isNewer(remote: String, current: String): Boolean {
    fun parts(v: String) = v.trim().split('.', '-').mapNotNull { it.toIntOrNull() }
    val r = parts(remote); val cur = parts(current)
    for (i in 0 until maxOf(r.size, cur.size)) {
      val a = r.getOrElse(i) { 0 }; val b = cur.getOrElse(i) { 0 }
      if (a != b) return a > b
    }
    return false
  }

  /** Dictionary lookup with a few plain deinflection rules (polite, past, te and negative forms). */
  fun lookup(text: String): Map<String, Any?>? {
    val dict = data.objs("dictionary")
    fun find(t: String) = dict.firstOrNull { it.s("kanji") == t || it.s("kana") == t }
    fun answer(w: JsonObject, reason: String?) = mapOf("text" to text, "kanji" to w.s("kanji"), "kana" to w.s("kana"),
      "romaji" to w.s("romaji"), "part_of_speech" to w.s("pos"), "primary_meaning" to w.strs("meanings").firstOrNull().orEmpty(),
      "extra_meanings" to w.strs("meanings").drop(1), "source" to if (reason == null) "dictionary" else "deinflect", "deinflect_reason" to reason)
    find(text)?.let { return answer(it, null) }
    for (rule in data.arr("deinflect")) {
      val (from, to, reason) = rule.asJsonArray.map { it.asString }
      if (text.endsWith(from) && text.length > from.length) {
        val w = find(text.dropLast(from.length) + to) ?: continue
        return answer(w, reason)
      }
    }
    return null
  }

  fun routes(r: Router) {
    // accounts
    r.post("api/app/auth/register") { c ->
      val b = c.body
      val email = b.s("email")?.trim().orEmpty(); val pw = b.s("password").orEmpty()
      if (email.isEmpty() || pw.isEmpty()) throw HttpError(400, "invalid_input", "请填写邮箱和密码")
      if (userByEmail(email) != null) throw HttpError(409, "email_taken", "这个邮箱已注册")
      session(newUser(email, pw, b.s("display_name")), b)
    }
    r.post("api/app/auth/login") { c ->
      val b = c.body
      val u = userByEmail(b.s("email").orEmpty())
      if (u == null || u.s("_hash") == null || u.s("_hash") != sha256(u.s("_salt") + b.s("password").orEmpty())) {
        throw HttpError(401, "invalid_credentials", "邮箱或密码不正确")
      }
      session(u, b)
    }
    r.post("api/app/auth/code/send") { c -> sendCode(c) }
    r.post("api/app/auth/code/login") { c -> codeLogin(c) }
    r.get("api/app/auth/me") { c -> userJson(auth(c)) }
    r.put("api/app/auth/me") { c ->
      val u = db.get("users", uid(c))!!
      c.body.s("display_name")?.takeIf { it.isNotBlank() }?.let { u.addProperty("display_name", it.trim()) }
      c.body.s("avatar_url")?.let { u.addProperty("avatar_url", it) }
      userJson(db.put("users", u.s("id")!!, u))
    }
    r.delete("api/app/auth/me") { c ->
      val uid = uid(c)
      db.remove("users", uid)
      db.table("tokens").values.removeIf { it.s("user_id") == uid }
      db.dropPrefix("u:$uid:"); db.dropPrefix("devices:$uid")
      mapOf("ok" to true)
    }
    r.post("api/app/auth/avatar") { c ->
      val u = db.get("users", uid(c))!!
      val img = multipartFile(c) ?: throw HttpError(400, "file_required", "没有收到图片")
      db.put("avatars", u.s("id")!!, obj("data" to Base64.getEncoder().encodeToString(img)))
      u.addProperty("avatar_url", "${c.baseUrl}/api/app/auth/avatar/${u.s("id")}?v=${db.next("avatar")}")
      userJson(db.put("users", u.s("id")!!, u))
    }
    r.get("api/app/auth/avatar/{id}") { c ->
      val a = db.get("avatars", c.p("id")) ?: throw HttpError(404, "not_found", "没有头像")
      Raw(Base64.getDecoder().decode(a.s("data")), "image/jpeg")
    }
    r.get("api/app/auth/devices") { c ->
      val me = auth(c); val uid = me.s("id")!!
      val list = db.rows("devices:$uid").filter { !it.b("revoked") }.sortedByDescending { it.s("last_seen_at") }.map {
        it.pick("device_id", "device_name", "platform", "created_at", "last_seen_at").set("is_current", it.s("device_id") == me.s("_device"))
      }
      mapOf("devices" to list, "max_devices" to MAX_DEVICES)
    }
    r.delete("api/app/auth/devices/{deviceId}") { c ->
      val uid = uid(c)
      val d = db.get("devices:$uid", c.p("deviceId"))?.takeIf { !it.b("revoked") } ?: throw HttpError(404, "device_not_found", "设备不存在")
      d.addProperty("revoked", true); db.put("devices:$uid", c.p("deviceId"), d)
      mapOf("ok" to true)
    }

    // words
    r.get("api/words/releases/latest") { _ ->
      val w = data.getAsJsonObject("words_release")
      val file = Main.wordsDb
      mapOf("version" to w.i("version"), "word_count" to w.i("word_count"), "file_size_bytes" to (file?.length() ?: 0L),
        "file_url" to null, "created_at" to w.s("created_at"))
    }
    r.get("api/words/releases/{version}/download/public") { c ->
      val file = Main.wordsDb?.takeIf { it.exists() && c.p("version") == data.getAsJsonObject("words_release").s("version") }
        ?: throw HttpError(404, "release_not_found", "没有这个词库版本（启动时用 --words-db 指定文件）")
      Raw(file.readBytes(), "application/octet-stream")
    }
    r.get("api/app/words/lookup") { c ->
      lookup(c.q("text")?.trim() ?: throw HttpError(400, "text_required", "缺少 text")) ?: throw HttpError(404, "word_not_found", "词典里没有这个词")
    }

    // sync
    r.post("api/app/sync/upload") { c ->
      val uid = uid(c); val b = c.body
      upsertAll("u:$uid:word_progress", b.objs("word_progress")) { it.s("word_id") }
      upsertAll("u:$uid:daily_stats", b.objs("daily_stats")) { it.s("date") }
      upsertAll("u:$uid:daily_words", b.objs("daily_words")) { "${it.s("date")}|${it.s("word_id")}|${it.s("kind")}" }
      mapOf("ok" to true)
    }
    r.get("api/app/sync/download") { c ->
      val uid = uid(c)
      mapOf("word_progress" to db.rows("u:$uid:word_progress").map { it.clean() },
        "daily_stats" to db.rows("u:$uid:daily_stats").sortedBy { it.s("date") }.map { it.clean() },
        "daily_words" to db.rows("u:$uid:daily_words").map { it.clean() })
    }
    r.post("api/app/sync/review-log") { c ->
      val uid = uid(c)
      val t = "u:$uid:review_logs"
      upsertAll(t, c.body.objs("entries"), onlyNew = true) { it.s("uuid") }
      mapOf("ok" to true)
    }
    r.get("api/app/sync/content-capabilities") { c -> auth(c); mapOf("protocol" to 1) }
    r.post("api/app/sync/content-state") { c ->
      val uid = uid(c); val t = "u:$uid:content_state"
      var n = 0
      c.body.objs("progress").forEach { p ->
        val old = db.get(t, contentKey(p))
        if (old != null && old.get("state") == p.get("state")) return@forEach
        p.addProperty("revision", maxOf(old?.i("revision")?.plus(1) ?: 1, p.i("revision")))
        db.put(t, contentKey(p), p); n++
      }
      val logs = "u:$uid:review_logs"
      n += upsertAll(logs, c.body.objs("entries"), onlyNew = true) { it.s("uuid") }
      mapOf("uploaded" to n)
    }
    r.get("api/app/sync/content-state") { c ->
      val uid = uid(c)
      mapOf("progress" to db.rows("u:$uid:content_state").map { it.clean() })
    }
    r.post("api/app/sync/word-lists") { c ->
      val uid = uid(c)
      val lists = upsertAll("u:$uid:word_lists", c.body.objs("lists")) { it.s("uuid")?.takeIf { u -> u.isNotBlank() } }
      val items = upsertAll("u:$uid:word_list_items", c.body.objs("items")) { "${it.s("list_uuid")}|${it.s("word_id")}" }
      mapOf("success" to true, "uploaded_lists" to lists, "uploaded_items" to items)
    }
    r.get("api/app/sync/word-lists") { c ->
      val uid = uid(c)
      val (parts, cursor) = changed(c, "u:$uid:word_lists", "u:$uid:word_list_items")
      mapOf("lists" to parts[0], "items" to parts[1], "cursor" to cursor)
    }
    r.post("api/app/sync/interventions") { c ->
      val uid = uid(c)
      upsertAll("u:$uid:interventions", c.body.objs("items")) { it.s("uuid") }
      mapOf("ok" to true)
    }
    r.get("api/app/sync/interventions") { c ->
      val uid = uid(c)
      val (parts, cursor) = changed(c, "u:$uid:interventions")
      mapOf("items" to parts[0], "cursor" to cursor)
    }
    r.post("api/app/sync/exposures") { c ->
      val uid = uid(c); val t = "u:$uid:exposures"
      val n = upsertAll(t, c.body.objs("items"), onlyNew = true) { it.s("uuid") }
      mapOf("success" to true, "uploaded" to n)
    }
    r.get("api/app/experiments") { c ->
      authOrNull(c)
      mapOf("experiments" to data.objs("experiments"))
    }

    // feedback, suggestions, diagnostics (no sign-in needed for feedback and diagnostics)
    r.post("api/app/diagnostics") { c ->
      var n = 0
      c.body.objs("records").forEach { rec ->
        val id = rec.s("id") ?: return@forEach
        if (db.get("diagnostics", id) == null) { db.put("diagnostics", id, rec); n++ }
      }
      println("[admin] diagnostics: $n new record(s)")
      mapOf("ok" to true, "accepted" to n)
    }
    r.post("api/app/feedback") { c ->
      val b = c.body
      if (b.s("content").isNullOrBlank()) throw HttpError(400, "content_required", "反馈内容不能为空")
      db.put("feedback", db.next("feedback").toString(), b.copy().set("created_at", nowIso()))
      println("[admin] feedback (${b.s("type")}): ${b.s("content")}")
      mapOf("ok" to true)
    }
    r.get("api/app/suggestions") { c ->
      val uid = authOrNull(c)?.s("id")
      val all = db.rows("suggestions").map { suggestion(it, uid) }
        .sortedWith(compareByDescending<Map<String, Any?>> { it["vote_count"] as Int }.thenByDescending { it["created_at"] as String })
      mapOf("items" to all.take(c.qi("limit", 100)), "total" to all.size)
    }
    r.post("api/app/suggestions") { c ->
      val me = auth(c); val b = c.body
      val title = b.s("title")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "title_required", "标题不能为空")
      val id = UUID.randomUUID().toString()
      val row = obj("id" to id, "title" to title, "body" to b.s("body"), "status" to "open", "adopted_in" to null,
        "user_id" to me.s("id"), "created_at" to nowIso(), "official_reply" to null,
        "client_label" to listOfNotNull(b.s("platform"), b.s("app_version")).joinToString(" ").ifEmpty { null })
      suggestion(db.put("suggestions", id, row), me.s("id"))
    }
    r.post("api/app/suggestions/{id}/vote") { c ->
      val uid = uid(c)
      val s = db.get("suggestions", c.p("id")) ?: throw HttpError(404, "suggestion_not_found", "建议不存在")
      val key = "${s.s("id")}|$uid"
      val voted = if (db.get("votes", key) != null) { db.remove("votes", key); false } else { db.put("votes", key, obj("at" to nowIso())); true }
      mapOf("voted" to voted, "vote_count" to db.table("votes").keys.count { it.startsWith(s.s("id") + "|") })
    }

    // social
    r.get("api/app/social/leaderboard") { c -> leaderboard(c) }
    r.get("api/app/social/profiles/{userId}") { c -> profile(c) }
    r.get("api/app/social/plaza/posts") { c -> plaza(c) }
    r.post("api/app/social/report") { c ->
      val me = auth(c); val b = c.body
      if (b.s("reported_user_id").isNullOrBlank() || b.s("reason").isNullOrBlank()) throw HttpError(400, "invalid_input", "举报信息不完整")
      db.put("social_reports", db.next("social_report").toString(), b.copy().set("reporter_id", me.s("id")).set("created_at", nowIso()))
      println("[admin] social report by ${me.s("id")}: ${b.s("content_type")} ${b.s("content_id")} user=${b.s("reported_user_id")} reason=${b.s("reason")}")
      mapOf("ok" to true)
    }
    r.post("api/app/social/block") { c ->
      val uid = uid(c)
      val other = c.body.s("blocked_id")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "invalid_input", "缺少 blocked_id")
      if (other == uid) throw HttpError(400, "cannot_block_self", "不能屏蔽自己")
      db.put("blocks", "$uid|$other", obj("user_id" to uid, "blocked_id" to other, "created_at" to nowIso()))
      mapOf("ok" to true)
    }

    r.get("api/app/challenges/mine") { c ->
      val uid = uid(c)
      db.rows("challenges").filter { it.s("challenger_id") == uid || it.s("challengee_id") == uid }
        .map { challenge(it.s("id")!!).clean() }.sortedByDescending { it.s("created_at") }
    }
    r.post("api/app/challenges") { c ->
      val me = auth(c); val b = c.body
      val count = b.i("word_count")
      if (count <= 0 || b.s("word_ids").isNullOrBlank()) throw HttpError(400, "invalid_input", "挑战需要单词")
      val id = UUID.randomUUID().toString()
      val now = java.time.OffsetDateTime.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS)
      db.put("challenges", id, obj("id" to id, "challenger_id" to me.s("id"), "challenger_name" to me.s("display_name").orEmpty(),
        "challengee_id" to null, "challengee_name" to null, "jlpt_level" to (b.s("jlpt_level") ?: "N5"), "word_count" to count,
        "word_ids" to b.s("word_ids"), "challenger_score" to null, "challengee_score" to null, "challenger_time" to null,
        "challengee_time" to null, "status" to "pending", "created_at" to now.toString(), "expires_at" to now.plusDays(2).toString())).clean()
    }
    r.post("api/app/challenges/{challengeId}/accept") { c ->
      val me = auth(c); val ch = challenge(c.p("challengeId"))
      if (ch.s("challenger_id") == me.s("id")) throw HttpError(400, "own_challenge", "不能接受自己发起的挑战")
      if (ch.s("status") != "pending") throw HttpError(409, "challenge_${ch.s("status")}", "这个挑战已不能接受")
      ch.set("challengee_id", me.s("id")).set("challengee_name", me.s("display_name")).set("status", "accepted")
      db.put("challenges", ch.s("id")!!, ch).clean()
    }
    r.post("api/app/challenges/{challengeId}/submit") { c ->
      val me = auth(c); val ch = challenge(c.p("challengeId")); val b = c.body
      val side = if (b.b("is_challenger")) "challenger" else "challengee"
      if (ch.s("${side}_id") != me.s("id")) throw HttpError(403, "not_participant", "你不是这个挑战的参与者")
      if (ch.s("status") == "expired") throw HttpError(409, "challenge_expired", "挑战已过期")
      ch.set("${side}_score", b.i("score")).set("${side}_time", b.i("time_seconds"))
      if (ch.has2("challenger_score") && ch.has2("challengee_score")) ch.addProperty("status", "completed")
      db.put("challenges", ch.s("id")!!, ch).clean()
    }

    r.get("api/app/groups/public") { c ->
      val uid = uid(c)
      db.rows("groups").filter { it.b("is_public") }.map { groupJson(it, uid) }
    }
    r.get("api/app/groups/mine") { c ->
      val uid = uid(c)
      val mine = db.rows("group_members").filter { it.s("user_id") == uid }.mapNotNull { it.s("group_id") }.toSet()
      db.rows("groups").filter { it.s("id") in mine }.map { groupJson(it, uid) }
    }
    r.post("api/app/groups") { c ->
      val uid = uid(c); val b = c.body
      val name = b.s("name")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "name_required", "小组名不能为空")
      val id = UUID.randomUUID().toString()
      val g = db.put("groups", id, obj("id" to id, "name" to name, "description" to b.s("description"), "creator_id" to uid,
        "max_members" to 20, "is_public" to b.b("is_public"), "invite_code" to randomToken(3).uppercase(), "created_at" to nowIso()))
      db.put("group_members", "$id|$uid", obj("id" to UUID.randomUUID().toString(), "group_id" to id, "user_id" to uid, "role" to "owner", "joined_at" to nowIso()))
      groupJson(g, uid)
    }
    r.post("api/app/groups/join") { c ->
      val uid = uid(c)
      val code = c.body.s("invite_code")?.trim().orEmpty()
      val g = db.rows("groups").firstOrNull { it.s("invite_code").equals(code, ignoreCase = true) } ?: throw HttpError(404, "group_not_found", "邀请码不对")
      val gid = g.s("id")!!
      if (members(gid).none { it.s("user_id") == uid }) {
        if (members(gid).size >= g.i("max_members")) throw HttpError(409, "group_full", "小组已满")
        db.put("group_members", "$gid|$uid", obj("id" to UUID.randomUUID().toString(), "group_id" to gid, "user_id" to uid, "role" to "member", "joined_at" to nowIso()))
      }
      groupJson(g, uid)
    }
    r.get("api/app/groups/{groupId}/members") { c ->
      val uid = uid(c); val g = groupOf(c)
      if (!g.b("is_public")) requireMember(g.s("id")!!, uid)
      members(g.s("id")!!).map { m ->
        val id = m.s("user_id")!!
        m.clean().set("display_name", name(id)).set("avatar_url", db.get("users", id)?.s("avatar_url"))
          .set("weekly_words", sumSince(id, weekStart(), "words_learned"))
      }.sortedByDescending { it.i("weekly_words") }
    }
    r.get("api/app/groups/{groupId}/goal") { c ->
      val uid = uid(c); val g = groupOf(c)
      if (!g.b("is_public")) requireMember(g.s("id")!!, uid)
      goal(g.s("id")!!)
    }
    r.post("api/app/groups/{groupId}/goal") { c ->
      val uid = uid(c); val g = groupOf(c); val gid = g.s("id")!!
      requireMember(gid, uid)
      val target = c.body.i("target_words")
      if (target <= 0) throw HttpError(400, "invalid_target", "目标要大于 0")
      db.put("group_goals", "$gid|${weekStart()}", obj("target_words" to target, "set_by" to uid))
      goal(gid)
    }

    // billing: the stand-in cannot verify store receipts, so nothing is ever granted
    r.post("api/app/billing/apple/transactions") { c ->
      auth(c)
      val jws = c.body.s("jws") ?: throw HttpError(400, "jws_required", "缺少 jws")
      val dup = db.get("apple_jws", sha256(jws)) != null
      db.put("apple_jws", sha256(jws), obj("at" to nowIso()))
      mapOf("ok" to false, "duplicate" to dup, "revoked" to false, "granted" to false)
    }
    r.post("api/app/billing/google-play/verify") { c ->
      val me = auth(c)
      mapOf("ok" to false, "is_pro" to false, "product_id" to (c.body.s("product_id") ?: ""), "purchase_state" to null,
        "order_id" to null, "user" to userJson(me))
    }

    // announcements and releases (raw OkHttp callers)
    r.get("api/app/announcements") { c -> authOrNull(c); announcements(c) }
    r.post("api/app/announcements/{id}/events") { c ->
      if (data.objs("announcements").none { it.s("id") == c.p("id") }) throw HttpError(404, "not_found", "公告不存在")
      val key = "${c.p("id")}|${c.body.s("event")}"
      val row = db.get("announcement_events", key) ?: obj("count" to 0)
      db.put("announcement_events", key, row.set("count", row.i("count") + 1))
      mapOf("ok" to true)
    }
    r.get("api/app/desktop/release") { c -> release(c) }
    r.get("api/app/desktop/download/{platform}/{file}") { c -> Raw(installer(c.p("platform")), "application/octet-stream") }
  }

  private fun suggestion(s: JsonObject, uid: String?): Map<String, Any?> {
    val id = s.s("id")!!
    return mapOf("id" to id, "title" to s.s("title"), "body" to s.s("body"), "status" to s.s("status"), "adopted_in" to s.s("adopted_in"),
      "vote_count" to db.table("votes").keys.count { it.startsWith("$id|") }, "display_name" to name(s.s("user_id") ?: ""),
      "created_at" to s.s("created_at"), "my_vote" to (uid != null && db.get("votes", "$id|$uid") != null),
      "mine" to (uid != null && s.s("user_id") == uid), "official_reply" to s.s("official_reply"), "client_label" to s.s("client_label"))
  }

  /** The first file part of a multipart/form-data body. */
  private fun multipartFile(c: Call): ByteArray? {
    val boundary = c.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() } ?: return null
    val body = c.bytes
    val text = String(body, Charsets.ISO_8859_1)
    val start = text.indexOf("\r\n\r\n", text.indexOf("filename=").takeIf { it >= 0 } ?: return null) + 4
    val end = text.indexOf("\r\n--$boundary", start).takeIf { it > 0 } ?: return null
    return body.copyOfRange(start, end)
  }
}
