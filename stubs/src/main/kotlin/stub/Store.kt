/*
 * Stand-in server for local runs and tests of the app: its in-memory state (optionally saved to a
 * JSON file), the read-only data files under stubs/data, JSON helpers, and generated media (silent
 * WAV audio and solid-colour PNG images) for the content paths that the data files name.
 */
package stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import javax.imageio.ImageIO

/** Tables of JSON rows keyed by a string; every write stamps the row with a growing "_seq". */
class Db(private val file: File?) {
  private var tables = LinkedHashMap<String, LinkedHashMap<String, JsonObject>>()
  private var counters = HashMap<String, Long>()
  @Volatile private var dirty = false

  init {
    if (file != null && file.exists()) {
      val o = JsonParser.parseString(file.readText()).asJsonObject
      tables = gson.fromJson(o["tables"], object : TypeToken<LinkedHashMap<String, LinkedHashMap<String, JsonObject>>>() {}.type)
      counters = gson.fromJson(o["counters"], object : TypeToken<HashMap<String, Long>>() {}.type)
      println("state loaded from ${file.path}")
    }
  }

  fun table(name: String): LinkedHashMap<String, JsonObject> = tables.getOrPut(name) { LinkedHashMap() }
  fun rows(name: String): List<JsonObject> = table(name).values.toList()
  fun get(name: String, key: String): JsonObject? = tables[name]?.get(key)
  fun put(name: String, key: String, row: JsonObject): JsonObject {
    row.addProperty("_seq", next("_seq"))
    table(name).remove(key)
    table(name)[key] = row
    dirty = true
    return row
  }
  fun remove(name: String, key: String): JsonObject? = tables[name]?.remove(key).also { dirty = true }
  fun dropPrefix(prefix: String) { tables.keys.removeIf { it.startsWith(prefix) }; dirty = true }
  /** Marks the state changed (handlers also edit rows in place). */
  fun touch() { dirty = true }
  fun next(counter: String): Long = ((counters[counter] ?: 0L) + 1).also { counters[counter] = it; dirty = true }

  /** Writes the state file when something changed since the last save. */
  fun save() {
    val f = file ?: return
    if (!dirty) return
    synchronized(this) {
      dirty = false
      val tmp = File(f.path + ".tmp")
      tmp.writeText(gson.toJson(mapOf("tables" to tables, "counters" to counters)))
      tmp.renameTo(f)
    }
  }
}

/** The read-only data files: from --data DIR when given, else the copies packed into the jar. */
object Data {
  var dir: File? = null
  private val cache = HashMap<String, JsonObject>()
  fun load(name: String): JsonObject = synchronized(cache) {
    cache.getOrPut(name) {
      val text = dir?.let { File(it, name).readText() }
        ?: Data::class.java.getResourceAsStream("/data/$name")?.readBytes()?.toString(Charsets.UTF_8)
        ?: error("data file $name not found")
      JsonParser.parseString(text).asJsonObject
    }
  }
}

// ---- JSON helpers ----

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = gson.toJsonTree(linkedMapOf(*pairs)).asJsonObject
fun JsonObject.has2(k: String) = has(k) && !get(k).isJsonNull
fun JsonObject.s(k: String): String? = if (has2(k)) get(k).let { if (it.isJsonPrimitive) it.asString else it.toString() } else null
fun JsonObject.i(k: String, def: Int = 0): Int = if (has2(k)) runCatching { get(k).asDouble.toInt() }.getOrDefault(def) else def
fun JsonObject.l(k: String, def: Long = 0): Long = if (has2(k)) runCatching { get(k).asLong }.getOrDefault(def) else def
fun JsonObject.d(k: String, def: Double = 0.0): Double = if (has2(k)) runCatching { get(k).asDouble }.getOrDefault(def) else def
fun JsonObject.b(k: String, def: Boolean = false): Boolean = if (has2(k)) runCatching { get(k).asBoolean }.getOrDefault(def) else def
fun JsonObject.arr(k: String): List<JsonElement> = (get(k) as? JsonArray)?.toList() ?: emptyList()
fun JsonObject.objs(k: String): List<JsonObject> = arr(k).filterIsInstance<JsonObject>()
fun JsonObject.strs(k: String): List<String> = arr(k).filter { it.isJsonPrimitive }.map { it.asString }
fun JsonObject.set(k: String, v: Any?): JsonObject { add(k, if (v == null) JsonNull.INSTANCE else gson.toJsonTree(v)); return this }
/** A copy without the internal fields (names starting with "_"). */
fun JsonObject.clean(): JsonObject = JsonObject().also { o -> entrySet().filter { !it.key.startsWith("_") }.forEach { o.add(it.key, it.value) } }
fun JsonObject.copy(): JsonObject = deepCopy()
fun JsonObject.pick(vararg keys: String): JsonObject = JsonObject().also { o -> keys.forEach { k -> o.add(k, get(k) ?: JsonNull.INSTANCE) } }

/** One page of a list plus its total, as {items,total}. */
fun <T> page(all: List<T>, page: Int, perPage: Int): Map<String, Any?> {
  val p = page.coerceAtLeast(1); val n = perPage.coerceIn(1, 500)
  return mapOf("items" to all.drop((p - 1) * n).take(n), "total" to all.size)
}

// ---- time, ids, hashing ----

fun nowIso(): String = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()
fun today(): LocalDate = LocalDate.now()
fun parseTime(s: String?): OffsetDateTime? = s?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
private val rng = SecureRandom()
fun randomToken(bytes: Int = 24): String = ByteArray(bytes).also { rng.nextBytes(it) }.joinToString("") { "%02x".format(it) }
fun randomDigits(n: Int): String = (1..n).map { rng.nextInt(10) }.joinToString("")
fun sha256(text: String): String = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

// ---- furigana token notation of the data files: "今日[きょう] は 食[た]べる" ----

/** One token: its surface, reading and furigana rows [[base, ruby?], ...]. */
class Tok(val word: String, val reading: String, val rows: List<List<String>>)

fun tokens(line: String): List<Tok> = line.trim().split(' ').filter { it.isNotEmpty() }.map { t ->
  val rows = ArrayList<List<String>>()
  // A ruby base is a run of kanji followed by [reading]; everything else is plain text.
  Regex("([\\p{IsHan}々〆ヶ]+)\\[([^\\]]+)]|([^\\[]+?)(?=[\\p{IsHan}々〆ヶ]+\\[|$)").findAll(t).forEach { m ->
    rows += if (m.groupValues[1].isNotEmpty()) listOf(m.groupValues[1], m.groupValues[2]) else listOf(m.groupValues[3])
  }
  Tok(rows.joinToString("") { it[0] }, rows.joinToString("") { it.getOrElse(1) { _ -> it[0] } }, rows)
}

fun rubyHtml(toks: List<Tok>): String = toks.joinToString("") { t ->
  t.rows.joinToString("") { if (it.size > 1) "<ruby>${it[0]}<rt>${it[1]}</rt></ruby>" else it[0] }
}

/** Spreads [start, end] over the tokens in proportion to their length. */
fun tokenTimes(toks: List<Tok>, start: Double, end: Double): List<Pair<Double, Double>> {
  val total = toks.sumOf { it.word.length }.coerceAtLeast(1)
  var t = start
  return toks.map { tok ->
    val span = (end - start) * tok.word.length / total
    (t to t + span).also { t += span }
  }
}

// ---- generated media ----

object Media {
  /** A PNG of one solid colour picked from the name, so each cover looks different. */
  fun png(name: String, w: Int = 240, h: Int = 320): ByteArray {
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val hue = (sha256(name).take(6).toLong(16) % 360) / 360f
    val g = img.createGraphics()
    g.color = Color.getHSBColor(hue, 0.35f, 0.85f); g.fillRect(0, 0, w, h)
    g.color = Color.getHSBColor(hue, 0.45f, 0.55f); g.fillRect(w / 8, h / 8, w * 3 / 4, h / 8)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
  }

  /** A silent 8 kHz 16-bit mono WAV of the given length (the data files carry no recordings). */
  fun silentWav(seconds: Double): ByteArray {
    val rate = 8000
    val samples = (seconds.coerceIn(1.0, 600.0) * rate).toInt()
    val data = samples * 2
    val out = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    out.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
    out.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
    out.put("data".toByteArray()).putInt(data)
    return out.array()
  }
}
