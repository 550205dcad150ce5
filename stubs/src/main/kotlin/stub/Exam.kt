/*
 * Stand-in server for local runs and tests of the app: the content API's exam part. Question banks
 * (data/qbank.json) with sessions, answer checking, crowd accuracy, wrong/due/favourite/note lists
 * and reports; grammar card spaced review over data/grammar.json. Ask, story and writing correction
 * need a language model that the stand-in does not have: it answers from the request, the local
 * dictionary and grammar table, and fixed rules, and says so in its answer text. Free daily quotas
 * apply because the stand-in never grants Pro.
 */
package stub

import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlin.math.roundToInt

object Exam {
  private val db get() = Main.db
  private val qb get() = Data.load("qbank.json")
  private fun env(d: Any?) = Content.env(d)
  private fun sid(c: Call) = Content.sid(Content.auth(c))

  // ---- daily quotas ----

  private fun used(sid: Long, kind: String) = db.get("quota:$sid", "$kind|${today()}")?.i("used") ?: 0
  private fun limit(kind: String) = qb.getAsJsonObject("daily_limits").i(kind)
  private fun quota(sid: Long, kind: String) = mapOf("unlimited" to false, "remaining" to (limit(kind) - used(sid, kind)).coerceAtLeast(0),
    "limit" to limit(kind), "used" to used(sid, kind))
  private fun spend(sid: Long, kind: String) {
    if (used(sid, kind) >= limit(kind)) throw HttpError(403, "${kind}_daily_quota", "今天的免费额度用完了，明天再来")
    db.put("quota:$sid", "$kind|${today()}", obj("used" to used(sid, kind) + 1))
  }

  // ---- question banks ----

  private fun banks() = qb.objs("banks")
  private fun bank(slug: String?) = banks().firstOrNull { it.s("slug") == slug } ?: throw HttpError(404, "not_found", "题库不存在")
  private fun questions() = qb.objs("questions")
  private fun question(id: Int) = questions().firstOrNull { it.i("id") == id } ?: throw HttpError(404, "not_found", "题目不存在")
  private fun paper(id: Int?) = qb.objs("papers").firstOrNull { it.i("id") == id }
  private fun answers(sid: Long) = "qa:$sid"
  private fun answerOf(sid: Long, qid: Int) = db.get(answers(sid), "$qid")

  private fun band(qid: Int): String {
    val c = db.get("qbank_crowd", "$qid") ?: return "?"
    if (c.i("n") < 5) return "?"
    val acc = c.i("right") * 100.0 / c.i("n")
    return when { acc < 20 -> "S"; acc < 40 -> "A"; acc < 60 -> "B"; acc < 80 -> "C"; else -> "D" }
  }
  private fun bandLabel(b: String) = when (b) { "S" -> "地狱题"; "A" -> "难题"; "B" -> "中等"; "C" -> "较易"; "D" -> "送分题"; else -> "样本不足" }

  /** A question as sent to the client; the answer only comes with reveal (reviews and lists after answering). */
  private fun questionDto(q: JsonObject, sid: Long, reveal: Boolean = false, chosen: Int? = null): Map<String, Any?> {
    val qid = q.i("id")
    return mapOf("id" to qid, "section" to q.s("section"), "section_label" to q.s("section_label"), "mondai_no" to q.i("mondai_no"),
      "mondai_label" to q.s("mondai_label"), "stem" to q.s("stem"), "options" to q.strs("options"), "passage_id" to q.get("passage_id")?.takeIf { !it.isJsonNull }?.asInt,
      "audio_url" to null, "audio_seconds" to null, "images" to emptyList<String>(), "band" to band(qid),
      "note" to db.get("qnotes:$sid", "$qid")?.s("body"),
      "correct_index" to if (reveal) q.i("answer") else null, "explanation" to if (reveal) q.s("explanation") else null,
      "chosen_index" to chosen, "state" to if (!reveal) null else when (chosen) { null -> "blank"; q.i("answer") -> "right"; else -> "wrong" })
  }

  private fun passagesFor(qs: List<JsonObject>): Map<String, Any?> {
    val ids = qs.mapNotNull { it.get("passage_id")?.takeIf { p -> !p.isJsonNull }?.asInt }.toSet()
    return qb.objs("passages").filter { it.i("id") in ids }.associate { "${it.i("id")}" to it.clean() }
  }

  private fun newSession(sid: Long, mode: String, bankSlug: String?, paperId: Int?, qs: List<JsonObject>): Int {
    val id = db.next("qbank_session").toInt()
    db.put("qsessions:$sid", "$id", obj("id" to id, "mode" to mode, "bank" to bankSlug, "paper_id" to paperId,
      "qids" to qs.map { it.i("id") }, "answers" to JsonObject(), "started_at" to nowIso(), "finished" to false))
    return id
  }

  private fun batch(sid: Long, mode: String, bankSlug: String?, paperId: Int?, pool: List<JsonObject>, limit: Int, reveal: Boolean = false): Map<String, Any?> {
    val remaining = (limit("qbank") - used(sid, "qbank")).coerceAtLeast(0)
    val wanted = pool.take(limit.coerceIn(1, 200))
    val qs = wanted.take(remaining)
    val session = newSession(sid, mode, bankSlug, paperId, qs)
    val b = bankSlug?.let { s -> banks().firstOrNull { it.s("slug") == s } }
    val p = paper(paperId)
    return mapOf("session_id" to session, "bank" to bankSlug, "bank_name" to b?.s("name"), "paper_id" to paperId, "paper_title" to p?.s("title"),
      "questions" to qs.map { q -> questionDto(q, sid, reveal, if (reveal) answerOf(sid, q.i("id"))?.i("chosen") else null) },
      "passages" to passagesFor(qs), "locked" to wanted.size - qs.size, "quota_exhausted" to (remaining == 0),
      "time_budget_sec" to if (mode == "mock") qs.size * 90 else null, "timed" to (mode == "mock"),
      "mock_blocked" to false, "mock_need" to null, "mock_remaining" to null, "total" to pool.size)
  }

  private fun mine(sid: Long, qids: Set<Int>): Map<String, Any?> {
    val rows = db.rows(answers(sid)).filter { it.i("qid") in qids }
    val done = rows.size; val correct = rows.count { it.b("correct") }; val solid = rows.count { it.b("solid") }
    return mapOf("done" to done, "correct" to correct, "solid" to solid,
      "mastery" to if (done == 0) 0.0 else solid * 100.0 / done, "accuracy" to if (done == 0) 0.0 else correct * 100.0 / done)
  }

  private fun due(sid: Long) = db.rows(answers(sid)).filter { a -> a.s("due")?.let { !LocalDate.parse(it).isAfter(today()) } == true }

  private fun bankCard(b: JsonObject, sid: Long): Map<String, Any?> {
    val qids = questions().filter { it.s("bank") == b.s("slug") }.map { it.i("id") }.toSet()
    val m = mine(sid, qids)
    return mapOf("slug" to b.s("slug"), "name" to b.s("name"), "subtitle" to b.s("subtitle"), "category" to b.s("category"),
      "group_label" to b.s("group_label"), "level" to b.i("level"), "total" to qids.size, "done" to m["done"], "solid" to m["solid"],
      "progress" to if (qids.isEmpty()) 0.0 else (m["done"] as Int) * 100.0 / qids.size)
  }

  private fun dueBanks(sid: Long, rows: List<JsonObject>): Map<String, Any?> {
    val byBank = rows.groupBy { question(it.i("qid")).s("bank") }
    return mapOf("total" to rows.size, "banks" to byBank.map { (slug, list) ->
      val b = bank(slug)
      val oldest = list.mapNotNull { it.s("due") }.minOrNull()?.let { LocalDate.parse(it) }
      mapOf("slug" to slug, "name" to b.s("name"), "category" to b.s("category"), "due" to list.size,
        "overdue_days" to (oldest?.let { java.time.temporal.ChronoUnit.DAYS.between(it, today()).toInt() } ?: 0).coerceAtLeast(0))
    })
  }

  private fun session(sid: Long, id: Int) = db.get("qsessions:$sid", "$id") ?: throw HttpError(404, "not_found", "练习不存在")

  private fun answer(c: Call): Any {
    val sid = sid(c); val b = c.body
    val s = session(sid, b.i("session_id"))
    val qid = b.i("question_id")
    if (s.arr("qids").none { it.asInt == qid }) throw HttpError(400, "not_in_session", "这道题不在本次练习里")
    val q = question(qid)
    val chosen = b.i("chosen_index", -1)
    val correct = chosen == q.i("answer")
    val confidence = b.s("confidence") ?: "sure"
    val mock = s.s("mode") == "mock" || b.b("mock")
    val answersMap = s.getAsJsonObject("answers")
    val duplicate = answersMap.has("$qid")
    if (!duplicate) {
      spend(sid, "qbank")
      answersMap.add("$qid", obj("chosen" to chosen, "correct" to correct, "confidence" to confidence, "error_reason" to b.s("error_reason")))
      db.put("qsessions:$sid", "${s.i("id")}", s)
      val crowd = db.get("qbank_crowd", "$qid") ?: obj("n" to 0, "right" to 0)
      db.put("qbank_crowd", "$qid", crowd.set("n", crowd.i("n") + 1).set("right", crowd.i("right") + if (correct) 1 else 0))
      val prev = answerOf(sid, qid)
      // Spaced review: a miss comes back tomorrow, a hesitant hit in two days, a sure hit
      // stretches the interval of a question already under review.
      val interval = when {
        !correct -> 1
        confidence != "sure" -> 2
        prev?.s("due") != null -> (prev.i("interval", 1) * 2.5).roundToInt().coerceAtLeast(3)
        else -> 0
      }
      db.put(answers(sid), "$qid", obj("qid" to qid, "chosen" to chosen, "correct" to correct, "solid" to (correct && confidence == "sure"),
        "confidence" to confidence, "wrong" to !correct, "interval" to interval, "due" to if (interval > 0) today().plusDays(interval.toLong()).toString() else null,
        "count" to (prev?.i("count") ?: 0) + 1, "at" to nowIso()))
    } else {
      answersMap.getAsJsonObject("$qid")?.takeIf { b.s("error_reason") != null }?.addProperty("error_reason", b.s("error_reason"))
    }
    val crowd = db.get("qbank_crowd", "$qid")!!
    val acc = crowd.i("right") * 100.0 / crowd.i("n").coerceAtLeast(1)
    val bd = band(qid)
    val hide = mock
    return env(mapOf("is_correct" to if (hide) null else correct, "correct_index" to if (hide) null else q.i("answer"),
      "explanation" to if (hide) null else q.s("explanation"), "explain" to if (hide) null else q.get("explain"),
      "crowd" to "${crowd.i("n")} 人做过，${acc.roundToInt()}% 答对", "accuracy" to acc, "band" to bd, "band_label" to bandLabel(bd),
      "need_reason" to (!hide && !correct && b.s("error_reason") == null), "next_review" to answerOf(sid, qid)?.s("due"),
      "recorded" to !duplicate, "duplicate" to duplicate))
  }

  private fun finish(c: Call): Any {
    val sid = sid(c); val b = c.body
    val s = session(sid, b.i("session_id"))
    val ans = s.getAsJsonObject("answers").entrySet().map { it.value.asJsonObject }
    val answered = ans.size; val correct = ans.count { it.b("correct") }
    val solid = ans.count { it.b("correct") && it.s("confidence") == "sure" }
    val loss = ans.filter { !it.b("correct") }.groupingBy { it.s("error_reason") ?: "unknown" }.eachCount().toMutableMap()
    val blank = s.arr("qids").size - answered
    if (blank > 0) loss["blank"] = blank
    val labels = mapOf("word" to "词汇", "grammar" to "语法", "misread" to "读题", "time" to "时间", "careless" to "粗心", "blank" to "没做完", "unknown" to "未标原因")
    val worst = loss.maxByOrNull { it.value }
    val advice = when {
      answered == 0 -> "这次一道也没做，先从随机练习开始吧。"
      worst == null -> "全部答对，可以去做更难的题库或模拟考。"
      else -> "这次丢分最多的是「${labels[worst.key] ?: worst.key}」（${worst.value} 题），错题已加入明天的复习。"
    }
    s.set("finished", true).set("duration_sec", b.i("duration_sec"))
    db.put("qsessions:$sid", "${s.i("id")}", s)
    return env(mapOf("session_id" to s.i("id"), "mode" to s.s("mode"), "answered" to answered, "correct" to correct, "solid" to solid,
      "mastery" to if (answered == 0) 0.0 else solid * 100.0 / answered, "accuracy" to if (answered == 0) 0.0 else correct * 100.0 / answered,
      "loss" to loss, "advice" to advice, "duration_sec" to b.i("duration_sec")))
  }

  private fun overview(c: Call): Any {
    val sid = sid(c)
    val b = bank(c.q("bank"))
    val qs = questions().filter { it.s("bank") == b.s("slug") }
    val answered = db.rows(answers(sid)).associateBy { it.i("qid") }
    val mineRows = qs.mapNotNull { answered[it.i("id")] }
    val basis = if (mineRows.isEmpty()) "crowd" else "mine"
    val priority = qs.groupBy { it.s("section") to it.i("mondai_no") }.map { (k, list) ->
      val acc = if (basis == "mine") {
        val done = list.mapNotNull { answered[it.i("id")] }
        if (done.isEmpty()) null else done.count { it.b("correct") } * 100.0 / done.size
      } else {
        val cs = list.mapNotNull { db.get("qbank_crowd", "${it.i("id")}") }
        if (cs.sumOf { it.i("n") } == 0) null else cs.sumOf { it.i("right") } * 100.0 / cs.sumOf { it.i("n") }
      }
      val first = list.first()
      mapOf("section" to k.first, "section_label" to first.s("section_label"), "mondai_no" to k.second, "mondai_label" to first.s("mondai_label"),
        "count" to list.size, "accuracy" to acc, "hint" to if (acc == null) "还没做过" else if (acc < 60) "丢分大户，优先练" else "保持手感",
        "loss_per_exam" to list.size * (100.0 - (acc ?: 50.0)) / 100.0)
    }.sortedByDescending { it["loss_per_exam"] as Double }
    val papers = qb.objs("papers").filter { it.s("bank") == b.s("slug") }.map { p ->
      val pq = qs.filter { it.i("paper_id") == p.i("id") }
      mapOf("id" to p.i("id"), "title" to p.s("title"), "year" to p.i("year"), "month" to p.i("month"), "total" to pq.size,
        "done" to pq.count { answered.containsKey(it.i("id")) })
    }
    return env(mapOf("bank" to b.s("slug"), "bank_name" to b.s("name"), "group_label" to b.s("group_label"), "level" to b.i("level"),
      "total_questions" to qs.size, "papers_count" to papers.size, "mine" to mine(sid, qs.map { it.i("id") }.toSet()),
      "quota" to quota(sid, "qbank"), "due_count" to due(sid).count { question(it.i("qid")).s("bank") == b.s("slug") },
      "priority_basis" to basis, "priority" to priority, "papers" to papers))
  }

  private fun home(c: Call): Any {
    val sid = sid(c)
    val cats = qb.objs("categories").map { cat ->
      mapOf("key" to cat.s("key"), "label" to cat.s("label"), "banks" to banks().filter { it.s("category") == cat.s("key") }.map { bankCard(it, sid) })
    }
    // Resume offers the latest practice run, not a wrong/due/favourite list.
    val last = db.rows("qsessions:$sid").filter { it.s("mode") in setOf("random", "exam", "mock", "weak") }.maxByOrNull { it.i("id") }
    val resume = last?.let { s ->
      mapOf("session_id" to s.i("id"), "bank" to s.s("bank"), "bank_name" to s.s("bank")?.let { bank(it).s("name") }, "mode" to s.s("mode"),
        "paper_id" to s.get("paper_id")?.takeIf { !it.isJsonNull }?.asInt, "paper_title" to paper(s.i("paper_id"))?.s("title"),
        "answered" to s.getAsJsonObject("answers").size(), "total" to s.arr("qids").size, "finished" to s.b("finished"))
    }
    return env(mapOf("categories" to cats, "mine" to mine(sid, questions().map { it.i("id") }.toSet()), "due_count" to due(sid).size,
      "resume" to resume, "quota" to quota(sid, "qbank")))
  }

  private fun pick(c: Call): Any {
    val sid = sid(c)
    val mode = c.q("mode") ?: "random"
    val bankSlug = c.q("bank")?.also { bank(it) }
    val paperId = c.q("paper_id")?.toIntOrNull()
    var pool = questions().filter { q ->
      (bankSlug == null || q.s("bank") == bankSlug) && (c.q("section") == null || q.s("section") == c.q("section")) &&
        (c.q("mondai_no") == null || q.i("mondai_no") == c.qi("mondai_no", 0)) && (paperId == null || q.i("paper_id") == paperId)
    }
    val answered = db.rows(answers(sid)).associateBy { it.i("qid") }
    pool = when (mode) {
      "exam", "mock" -> pool.sortedWith(compareBy({ it.i("paper_id") }, { it.i("id") }))
      // Weak: the misses first, then the unseen, then the rest.
      "weak" -> pool.shuffled().sortedBy { q -> answered[q.i("id")]?.let { if (it.b("wrong")) 0 else 2 } ?: 1 }
      else -> pool.shuffled().sortedBy { if (answered.containsKey(it.i("id"))) 1 else 0 }
    }
    val limit = if (mode == "mock") pool.size else c.qi("limit", 10)
    return env(batch(sid, mode, bankSlug, paperId, pool, limit))
  }

  private fun listBatch(c: Call, mode: String, qids: List<Int>): Any {
    val sid = sid(c)
    val bankSlug = c.q("bank")
    val pool = qids.map { question(it) }.filter { bankSlug == null || it.s("bank") == bankSlug }
    return env(batch(sid, mode, bankSlug, null, pool, c.qi("limit", 50)))
  }

  // ---- ask, story, writing: answered without a language model ----

  private val standIn = "（本地替身服务：没有接入语言模型，以下内容只根据你的请求、本地词典和语法表得出。）"

  private fun askAnswer(text: String, images: Int): String {
    val words = Data.load("admin.json").objs("dictionary").filter { w -> listOfNotNull(w.s("kanji"), w.s("kana")).any { it.length > 1 && text.contains(it) } }
    val grammar = Content.points().filter { p -> p.s("pattern")!!.trim('〜', '~').split('／', '/').any { it.length > 1 && text.contains(it) } }
    return buildString {
      appendLine(standIn)
      appendLine("你的问题：${text.ifBlank { "（只有图片）" }}")
      if (words.isNotEmpty()) {
        appendLine("词汇："); words.forEach { appendLine("・${it.s("kanji") ?: it.s("kana")}（${it.s("kana")}）：${it.strs("meanings").joinToString("；")}") }
      }
      if (grammar.isNotEmpty()) {
        appendLine("语法："); grammar.forEach { appendLine("・${it.s("pattern")}（${it.s("level")}）：${it.s("meaning")}。${it.s("connection").orEmpty()}") }
      }
      if (words.isEmpty() && grammar.isEmpty()) appendLine("本地词典和语法表里没有找到与问题相关的条目。")
      if (images > 0) appendLine("另附 $images 张图片：替身服务不识别图片内容。")
    }.trim()
  }

  private fun story(c: Call): Any {
    val sid = sid(c); val b = c.body
    val words = b.objs("words")
    if (words.isEmpty() || words.size > 8) throw HttpError(400, "bad_words", "请选 1 到 8 个单词")
    val level = b.s("level") ?: "N5"
    val key = sha256(words.mapNotNull { it.s("word") }.sorted().joinToString("|") + "|" + level)
    db.get("stories", key)?.let { return env(it.clean().set("fromCache", true)) }
    spend(sid, "ask")
    val ja = StringBuilder("今日は新しい言葉を${words.size}つ覚えました。")
    val zh = StringBuilder("今天我记住了 ${words.size} 个新词。")
    words.forEach { w ->
      ja.append("「${w.s("word")}」は「${w.s("kana")}」と読みます。意味は「${w.s("meaning")}」です。")
      zh.append("“${w.s("word")}”读作“${w.s("kana")}”，意思是“${w.s("meaning")}”。")
    }
    ja.append("明日もう一度復習します。（これはローカルの代替サーバーが作った例文です。）")
    zh.append("明天再复习一遍。（这是本地替身服务按固定句式生成的示例，不是语言模型写的。）")
    val row = obj("title" to "${words.joinToString("・") { it.s("word").orEmpty() }}の話", "ja" to ja.toString(), "zh" to zh.toString(),
      "usedWords" to words.map { it.s("word") }, "level" to level, "fromCache" to false)
    return env(db.put("stories", key, row).clean())
  }

  private class Fix(val original: String, val corrected: String, val bucket: String, val type: String, val why: String)

  /** Rule-based checks standing in for a model's correction. */
  private fun check(text: String): Pair<String, List<Fix>> {
    val fixes = ArrayList<Fix>()
    var out = text
    fun rule(re: Regex, bucket: String, type: String, why: String, fix: (MatchResult) -> String) {
      re.findAll(out).map { it.value to fix(it) }.distinct().forEach { (o, n) -> fixes += Fix(o, n, bucket, type, why) }
      out = re.replace(out, fix)
    }
    val jp = "[\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}]"
    rule(Regex("([。、！？])\\1+"), "mistakes", "punctuation", "标点重复了") { it.groupValues[1] }
    rule(Regex("(?<=$jp),\\s*"), "mistakes", "punctuation", "日文里用「、」不用半角逗号") { "、" }
    rule(Regex("(?<=$jp)\\.(?!\\d)"), "mistakes", "punctuation", "日文句号是「。」") { "。" }
    rule(Regex("(?<=$jp)[ 　]+(?=$jp)"), "mistakes", "spacing", "日文词语之间不空格") { "" }
    rule(Regex("(?<=$jp)[?!]"), "polish", "punctuation", "日文里一般用全角「？」「！」") { if (it.value == "?") "？" else "！" }
    val sentences = out.split(Regex("(?<=[。！？])")).map { it.trim() }.filter { it.isNotEmpty() }
    val polite = sentences.count { Regex("(です|ます|でした|ました|ません|でしょう)[。！？]?$").containsMatchIn(it) }
    val plain = sentences.filter { Regex("(だ|である|だった|た|ない|る)[。！？]?$").containsMatchIn(it) && !Regex("(です|ます|でした|ました|ません)[。！？]?$").containsMatchIn(it) }
    if (polite > 0 && plain.isNotEmpty()) {
      plain.filter { Regex("だ。$").containsMatchIn(it) }.forEach { s ->
        val n = s.replace(Regex("だ。$"), "です。"); fixes += Fix(s, n, "unnatural", "style", "全文用「です・ます」体，这句也统一成敬体"); out = out.replace(s, n)
      }
      plain.filter { !Regex("だ。$").containsMatchIn(it) }.forEach { s -> fixes += Fix(s, s, "unnatural", "style", "这句是简体结尾，和全文的敬体不统一") }
    }
    sentences.filter { it.length > 80 }.forEach { fixes += Fix(it, it, "polish", "length", "句子太长（${it.length} 字），可以拆成两句") }
    return out to fixes
  }

  private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

  /** Character diff (longest common subsequence) of the original and the corrected text as <del>/<ins> HTML. */
  private fun diffHtml(a: String, b: String): String {
    val n = a.length; val m = b.length
    if (n.toLong() * m > 4_000_000) return "<del>${esc(a)}</del><ins>${esc(b)}</ins>"
    val dp = Array(n + 1) { IntArray(m + 1) }
    for (i in n - 1 downTo 0) for (j in m - 1 downTo 0) dp[i][j] = if (a[i] == b[j]) dp[i + 1][j + 1] + 1 else maxOf(dp[i + 1][j], dp[i][j + 1])
    val out = StringBuilder(); val del = StringBuilder(); val ins = StringBuilder()
    fun flush() {
      if (del.isNotEmpty()) out.append("<del>${esc(del.toString())}</del>")
      if (ins.isNotEmpty()) out.append("<ins>${esc(ins.toString())}</ins>")
      del.clear(); ins.clear()
    }
    var i = 0; var j = 0
    while (i < n || j < m) {
      when {
        i < n && j < m && a[i] == b[j] -> { flush(); out.append(esc(a[i].toString())); i++; j++ }
        j < m && (i == n || dp[i][j + 1] >= dp[i + 1][j]) -> { ins.append(b[j]); j++ }
        else -> { del.append(a[i]); i++ }
      }
    }
    flush()
    return out.toString()
  }

  private fun writingSubmit(c: Call): Any {
    val sid = sid(c); val b = c.body
    val text = b.s("text")?.trim().orEmpty()
    val max = qb.i("writing_max_chars")
    if (text.length < 10) throw HttpError(400, "too_short", "至少写 10 个字")
    if (text.length > max) throw HttpError(400, "too_long", "最多 $max 字")
    spend(sid, "writing")
    val (corrected, fixes) = check(text)
    fun fixJson(f: Fix) = mapOf("original" to f.original, "corrected" to f.corrected, "severity" to if (f.bucket == "mistakes") "high" else if (f.bucket == "unnatural") "medium" else "low",
      "error_type" to f.type, "explanation" to f.why, "must_fix" to (f.bucket == "mistakes"))
    val buckets = fixes.groupBy { it.bucket }
    val sentences = corrected.split(Regex("(?<=[。！？])")).count { it.isNotBlank() }
    val chars = text.count { !it.isWhitespace() }
    val kanji = text.count { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN } * 1.0 / chars.coerceAtLeast(1)
    val level = when { kanji > 0.35 -> "N2"; kanji > 0.25 -> "N3"; kanji > 0.15 -> "N4"; else -> "N5" }
    val score = (100 - 8 * (buckets["mistakes"]?.size ?: 0) - 4 * (buckets["unnatural"]?.size ?: 0) - (buckets["polish"]?.size ?: 0)).coerceIn(40, 100)
    val id = db.next("writing").toInt()
    val row = obj("id" to id, "title" to b.s("title")?.ifBlank { null }, "original_text" to text, "corrected_text" to corrected, "diff_html" to diffHtml(text, corrected),
      "score" to score, "jlpt_level" to level, "word_count" to chars, "status" to "done", "created_at" to nowIso(),
      "feedback" to mapOf("grammar_errors" to fixes.filter { it.bucket != "polish" }.map { fixJson(it) },
        "overall_comments" to "（本地替身批改：没有接入语言模型，只按标点、空格、文体统一和句长等固定规则检查。）共 $chars 字、$sentences 句，找到 ${fixes.size} 处可改的地方。",
        "strengths" to listOfNotNull("文体统一".takeIf { buckets["unnatural"] == null }, "标点规范".takeIf { fixes.none { it.type == "punctuation" } },
          "句子长度适中".takeIf { fixes.none { it.type == "length" } }),
        "areas_to_improve" to fixes.map { it.why }.distinct(),
        "buckets" to mapOf("mistakes" to buckets["mistakes"].orEmpty().map { fixJson(it) }, "unnatural" to buckets["unnatural"].orEmpty().map { fixJson(it) },
          "polish" to buckets["polish"].orEmpty().map { fixJson(it) })))
    return env(db.put("writings:$sid", "$id", row).clean())
  }

  private fun writing(c: Call): Pair<Long, JsonObject> {
    val sid = sid(c)
    return sid to (db.get("writings:$sid", "${c.pi("id")}") ?: throw HttpError(404, "not_found", "作文不存在"))
  }

  // ---- grammar cards ----

  private fun srs(sid: Long) = "gsrs:$sid"
  private fun card(p: JsonObject, sid: Long): Map<String, Any?> {
    val gid = p.i("id")
    val st = db.get(srs(sid), "$gid")
    val ex = p.arr("examples").map { it.asJsonArray }
    val first = ex.firstOrNull()
    val blank = first?.let { if (it.size() > 2) it[2].asString else null }
    val others = Content.points().filter { it.i("id") != gid && it.s("level") == p.s("level") }.shuffled().take(3)
    return mapOf("grammar_id" to gid, "grammar_code" to "${p.s("level")}-%03d".format(gid), "name_ja" to p.s("pattern"), "name_cn" to p.s("meaning"),
      "level" to p.s("level"), "explanation" to p.s("explanation"),
      "question" to if (blank != null && first[0].asString.contains(blank)) first[0].asString.replaceFirst(blank, "＿＿＿") else null,
      "answer" to blank, "sentence" to first?.get(0)?.asString, "translation" to first?.get(1)?.asString,
      "choices" to (others + p).shuffled().map { mapOf("id" to it.i("id"), "name" to it.s("pattern")) },
      "progress" to mapOf("status" to (st?.s("status") ?: "new"), "is_new" to (st == null), "due_at" to st?.s("due_at"), "review_count" to (st?.i("review_count") ?: 0)),
      "more_examples" to ex.drop(1).map { mapOf("sentence" to it[0].asString, "translation" to it[1].asString) }, "example_count" to ex.size)
  }
  private fun isDue(st: JsonObject) = parseTime(st.s("due_at"))?.isAfter(OffsetDateTime.now()) != true
  private fun levelFilter(c: Call) = c.q("level")?.let { l -> if (l.uppercase().startsWith("N")) l.uppercase() else "N$l" }

  private fun rate(c: Call): Any {
    val sid = sid(c); val b = c.body
    val gid = b.i("grammar_id")
    Content.points().firstOrNull { it.i("id") == gid } ?: throw HttpError(404, "not_found", "语法不存在")
    var rating = b.s("rating")?.takeIf { it in setOf("forgot", "fuzzy", "known") } ?: throw HttpError(400, "bad_rating", "rating 应为 forgot / fuzzy / known")
    if (b.has2("picked_choice_id") && b.i("picked_choice_id") != gid) rating = "forgot"
    if (rating == "known" && b.b("used_hint")) rating = "fuzzy"
    val st = db.get(srs(sid), "$gid") ?: obj("interval" to 0, "review_count" to 0)
    val prev = st.i("interval")
    val interval = when (rating) {
      "forgot" -> 0
      "fuzzy" -> maxOf(1, (prev * 1.2).roundToInt())
      else -> when (prev) { 0 -> 1; 1 -> 3; else -> (prev * 2.5).roundToInt() }
    }
    val due = if (interval == 0) OffsetDateTime.now().plusMinutes(10) else OffsetDateTime.now().plusDays(interval.toLong())
    val status = when { rating == "forgot" -> "learning"; interval >= 21 -> "mastered"; else -> "reviewed" }
    st.set("interval", interval).set("status", status).set("due_at", due.withNano(0).toString()).set("review_count", st.i("review_count") + 1)
    db.put(srs(sid), "$gid", st)
    return env(mapOf("grammar_id" to gid, "status" to status, "interval_days" to interval, "next_review_at" to st.s("due_at"), "review_count" to st.i("review_count")))
  }

  fun routes(r: Router) {
    r.get("api/client/qbank/banks") { c -> home(c) }
    r.get("api/client/qbank/overview") { c -> overview(c) }
    r.get("api/client/qbank/questions") { c -> pick(c) }
    r.get("api/client/qbank/wrong") { c ->
      val sid = sid(c)
      listBatch(c, "wrong", db.rows(answers(sid)).filter { it.b("wrong") }.map { it.i("qid") })
    }
    r.get("api/client/qbank/review/due") { c ->
      val sid = sid(c)
      listBatch(c, "due", due(sid).sortedBy { it.s("due") }.map { it.i("qid") })
    }
    r.get("api/client/qbank/favorites") { c ->
      val sid = sid(c)
      listBatch(c, "favorites", db.rows("qfav:$sid").map { it.i("qid") })
    }
    r.get("api/client/qbank/notes") { c ->
      val sid = sid(c)
      listBatch(c, "notes", db.table("qnotes:$sid").keys.map { it.toInt() })
    }
    r.post("api/client/qbank/answer") { c -> answer(c) }
    r.post("api/client/qbank/session/finish") { c -> finish(c) }
    r.get("api/client/qbank/session/{sid}/review") { c ->
      val sid = sid(c)
      val s = session(sid, c.pi("sid"))
      val ans = s.getAsJsonObject("answers")
      val qs = s.arr("qids").map { question(it.asInt) }
      val dtos = qs.map { q -> questionDto(q, sid, true, ans.getAsJsonObject("${q.i("id")}")?.i("chosen")) }
      env(mapOf("session_id" to s.i("id"), "mode" to s.s("mode"), "questions" to dtos, "passages" to passagesFor(qs), "total" to qs.size,
        "right" to dtos.count { it["state"] == "right" }, "wrong" to dtos.count { it["state"] == "wrong" },
        "blank" to dtos.count { it["state"] == "blank" }, "duration_sec" to s.i("duration_sec")))
    }
    r.get("api/client/qbank/review/banks") { c -> val sid = sid(c); env(dueBanks(sid, due(sid))) }
    r.get("api/client/qbank/wrong/banks") { c ->
      val sid = sid(c); env(dueBanks(sid, db.rows(answers(sid)).filter { it.b("wrong") }))
    }
    r.get("api/client/qbank/meta/{qid}") { c ->
      val sid = sid(c); val qid = question(c.pi("qid")).i("id")
      val rep = Content.reportsOf(sid).lastOrNull { it.s("source") == "qbank" && it.i("question_id") == qid }
      env(mapOf("favorited" to (db.get("qfav:$sid", "$qid") != null), "note" to db.get("qnotes:$sid", "$qid")?.s("body"),
        "reported" to (rep != null), "report_status" to rep?.s("status"), "report_reply" to rep?.s("reply")))
    }
    r.post("api/client/qbank/favorite") { c ->
      val sid = sid(c); val qid = question(c.body.i("question_id")).i("id")
      val on = db.get("qfav:$sid", "$qid") == null
      if (on) db.put("qfav:$sid", "$qid", obj("qid" to qid, "at" to nowIso())) else db.remove("qfav:$sid", "$qid")
      env(mapOf("favorited" to on))
    }
    r.post("api/client/qbank/note") { c ->
      val sid = sid(c); val qid = question(c.body.i("question_id")).i("id")
      val body = c.body.s("body")?.trim().orEmpty()
      if (body.isEmpty()) db.remove("qnotes:$sid", "$qid") else db.put("qnotes:$sid", "$qid", obj("body" to body, "at" to nowIso()))
      env(mapOf("saved" to true))
    }
    r.post("api/client/qbank/report") { c ->
      val sid = sid(c); val b = c.body
      val q = question(b.i("question_id"))
      val labels = qb.getAsJsonObject("report_kinds")
      val kind = b.s("kind")?.takeIf { labels.has(it) } ?: throw HttpError(400, "bad_kind", "请选择问题类型")
      Content.addReport(sid, c, obj("source" to "qbank", "kind" to kind, "question_id" to q.i("id"), "text" to q.s("stem"),
        "claim" to (b.s("body") ?: b.get("claimed_answer")?.takeIf { !it.isJsonNull }?.let { "答案应为 ${it.asInt}" })))
      env(mapOf("reported" to true, "kind" to kind, "kind_label" to labels.s(kind), "status" to "pending"))
    }

    r.get("api/client/ask/status") { c ->
      val sid = sid(c); val q = quota(sid, "ask")
      env(mapOf("available" to true, "maxImages" to 4, "maxImageBytes" to 5 * 1024 * 1024, "maxChars" to 2000,
        "quota" to mapOf("remaining" to q["remaining"], "limit" to q["limit"])))
    }
    r.post("api/client/ask/submit") { c ->
      val sid = sid(c); val b = c.body
      val text = b.s("text")?.trim().orEmpty(); val images = b.strs("images")
      if (text.isEmpty() && images.isEmpty()) throw HttpError(400, "empty", "请输入问题")
      if (text.length > 2000) throw HttpError(400, "too_long", "问题最多 2000 字")
      if (images.size > 4) throw HttpError(400, "too_many_images", "最多 4 张图片")
      spend(sid, "ask")
      val id = randomToken(8)
      env(db.put("ask:$sid", id, obj("conversationId" to id, "question" to text, "imageCount" to images.size,
        "answer" to askAnswer(text, images.size), "createdAt" to nowIso())).clean())
    }
    r.get("api/client/ask/history") { c ->
      val sid = sid(c); val p = c.qi("page", 1).coerceAtLeast(1)
      env(mapOf("items" to db.rows("ask:$sid").reversed().drop((p - 1) * 20).take(20).map { it.clean() }, "page" to p))
    }
    r.post("api/client/ask/story") { c -> story(c) }
    r.post("api/client/ask/{id}/delete") { c ->
      val sid = sid(c)
      env(mapOf("deleted" to (db.remove("ask:$sid", c.p("id")) != null)))
    }

    r.get("api/client/writing/status") { c ->
      val sid = sid(c); val q = quota(sid, "writing")
      env(mapOf("available" to true, "max_chars" to qb.i("writing_max_chars"), "quota" to mapOf("remaining" to q["remaining"], "limit" to q["limit"])))
    }
    r.post("api/client/writing/submit") { c -> writingSubmit(c) }
    r.get("api/client/writing/history") { c ->
      val sid = sid(c); val p = c.qi("page", 1).coerceAtLeast(1)
      val all = db.rows("writings:$sid").reversed()
      env(mapOf("items" to all.drop((p - 1) * 10).take(10).map { it.clean() }, "total" to all.size, "pages" to maxOf(1, (all.size + 9) / 10), "page" to p))
    }
    r.get("api/client/writing/{id}") { c -> env(writing(c).second.clean()) }
    r.post("api/client/writing/{id}/export") { c ->
      val w = writing(c).second
      val token = randomToken(12)
      val text = "${w.s("title") ?: "作文"}\n${w.s("created_at")}  得分 ${w.i("score")}  ${w.s("jlpt_level")}\n\n【原文】\n${w.s("original_text")}\n\n【修改后】\n${w.s("corrected_text")}\n\n" +
        "【评语】\n${w.getAsJsonObject("feedback").s("overall_comments")}\n" +
        w.getAsJsonObject("feedback").objs("grammar_errors").joinToString("") { "・${it.s("original")} → ${it.s("corrected")}：${it.s("explanation")}\n" }
      db.put("exports", token, obj("text" to text, "exp_ms" to System.currentTimeMillis() + 24 * 3600_000L))
      env(mapOf("url" to "${c.baseUrl}/api/uploads/exports/$token.txt", "expiresAt" to OffsetDateTime.now().plusHours(24).withNano(0).toString(), "ttlHours" to 24))
    }
    r.post("api/client/writing/{id}/delete") { c ->
      val sid = sid(c)
      env(mapOf("deleted" to (db.remove("writings:$sid", "${c.pi("id")}") != null)))
    }

    r.get("api/client/grammar/srs/overview") { c ->
      val sid = sid(c)
      val states = db.table(srs(sid))
      val levels = Content.points().groupBy { it.s("level") ?: "" }.toSortedMap(compareByDescending { it }).map { (lv, ps) ->
        val st = ps.mapNotNull { states["${it.i("id")}"] }
        mapOf("level" to lv, "level_num" to lv.drop(1).toIntOrNull(), "total" to ps.size, "practiced" to st.size, "due" to st.count { isDue(it) })
      }
      env(mapOf("levels" to levels, "due" to levels.sumOf { it["due"] as Int }, "total" to levels.sumOf { it["total"] as Int },
        "practiced" to levels.sumOf { it["practiced"] as Int }))
    }
    r.get("api/client/grammar/srs/queue") { c ->
      val sid = sid(c); val lv = levelFilter(c)
      env(mapOf("cards" to Content.points().filter { (lv == null || it.s("level") == lv) && db.get(srs(sid), "${it.i("id")}") == null }
        .take(c.qi("limit", 10)).map { card(it, sid) }))
    }
    r.get("api/client/grammar/srs/review") { c ->
      val sid = sid(c); val lv = levelFilter(c)
      env(mapOf("cards" to Content.points().filter { p -> (lv == null || p.s("level") == lv) && db.get(srs(sid), "${p.i("id")}")?.let { isDue(it) } == true }
        .sortedBy { db.get(srs(sid), "${it.i("id")}")!!.s("due_at") }.take(c.qi("limit", 20)).map { card(it, sid) }))
    }
    r.post("api/client/grammar/srs/rate") { c -> rate(c) }
  }
}
