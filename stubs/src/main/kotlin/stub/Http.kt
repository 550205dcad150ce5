/*
 * Stand-in server for local runs and tests of the app (not shipped with it): a tiny router over
 * the JDK's com.sun.net.httpserver. Handlers return any value (serialised to JSON with Gson), a Raw
 * body, or throw HttpError for an error status with a JSON body.
 */
package stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

val stateLock = Any()
val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

class HttpError(val status: Int, val reason: String, val msg: String = reason) : RuntimeException(msg)

class Raw(
  val bytes: ByteArray,
  val type: String,
  val status: Int = 200,
  val headers: Map<String, String> = emptyMap(),
)

class Call(val ex: HttpExchange, val params: Map<String, String>) {
  val method: String = ex.requestMethod
  val path: String = ex.requestURI.rawPath
  val baseUrl: String = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1")
  val query: Map<String, String> by lazy { parseQuery(ex.requestURI.rawQuery) }
  val bytes: ByteArray by lazy { ex.requestBody.readAllBytes() }
  val json: JsonElement by lazy {
    val text = String(bytes, Charsets.UTF_8)
    if (text.isBlank()) JsonObject()
    else runCatching { JsonParser.parseString(text) }.getOrElse { throw HttpError(400, "bad_json", "请求体不是 JSON") }
  }
  /** The body as an object; an array body or a non-object is rejected. */
  val body: JsonObject get() = json as? JsonObject ?: throw HttpError(422, "bad_body", "请求体应为 JSON 对象")
  fun header(name: String): String? = ex.requestHeaders.getFirst(name)
  fun q(name: String): String? = query[name]?.takeIf { it.isNotEmpty() }
  fun qi(name: String, def: Int): Int = q(name)?.toIntOrNull() ?: def
  fun p(name: String): String = params[name] ?: ""
  fun pi(name: String): Int = params[name]?.toIntOrNull() ?: throw HttpError(404, "not_found", "不存在")
  val bearer: String? get() = header("Authorization")?.trim()?.takeIf { it.isNotEmpty() }?.removePrefix("Bearer ")?.trim()

  companion object {
    fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
      val k = it.substringBefore('=')
      URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
  }
}

private class Route(val method: String, val parts: List<String>, val handler: (Call) -> Any?)

/** Routes requests by method and path pattern ("{name}" matches one segment, "**" the rest). */
class Router(
  private val name: String,
  /** The JSON body of an error reply, from its status, reason code and message. */
  private val errorBody: (Int, String, String) -> Any,
) {
  private val routes = ArrayList<Route>()
  fun get(path: String, h: (Call) -> Any?) = add("GET", path, h)
  fun post(path: String, h: (Call) -> Any?) = add("POST", path, h)
  fun put(path: String, h: (Call) -> Any?) = add("PUT", path, h)
  fun delete(path: String, h: (Call) -> Any?) = add("DELETE", path, h)
  private fun add(method: String, path: String, h: (Call) -> Any?) {
    routes += Route(method, split(path), h)
  }

  private fun split(path: String) = path.split('/').filter { it.isNotEmpty() }

  private fun match(route: Route, segs: List<String>): Map<String, String>? {
    val out = HashMap<String, String>()
    for ((i, part) in route.parts.withIndex()) {
      if (part == "**") { out["**"] = segs.drop(i).joinToString("/"); return out }
      val seg = segs.getOrNull(i) ?: return null
      if (part.startsWith("{")) out[part.trim('{', '}')] = URLDecoder.decode(seg, "UTF-8")
      else if (part != seg) return null
    }
    return if (segs.size == route.parts.size) out else null
  }

  fun start(host: String, port: Int): HttpServer {
    val server = HttpServer.create(InetSocketAddress(host, port), 0)
    server.executor = Executors.newFixedThreadPool(8)
    server.createContext("/") { ex -> handle(ex) }
    server.start()
    return server
  }

  private fun handle(ex: HttpExchange) {
    var status: Int
    try {
      val segs = split(ex.requestURI.rawPath)
      val candidates = routes.mapNotNull { r -> match(r, segs)?.let { r to it } }
      val hit = candidates.firstOrNull { it.first.method == ex.requestMethod }
      val out: Any? = when {
        hit != null -> {
          val call = Call(ex, hit.second)
          // One request at a time touches the state: the stand-in favours simplicity over throughput.
          synchronized(stateLock) { hit.first.handler(call).also { Main.db.touch() } }
        }
        candidates.isNotEmpty() -> throw HttpError(405, "method_not_allowed", "不支持的请求方法")
        else -> throw HttpError(404, "not_found", "接口不存在")
      }
      status = send(ex, out)
    } catch (e: HttpError) {
      status = send(ex, Raw(gson.toJson(errorBody(e.status, e.reason, e.msg)).toByteArray(), JSON, e.status))
    } catch (e: Exception) {
      e.printStackTrace()
      status = send(ex, Raw(gson.toJson(errorBody(500, "server_error", e.toString())).toByteArray(), JSON, 500))
    } finally {
      ex.close()
    }
    println("[$name] ${ex.requestMethod} ${ex.requestURI} -> $status")
  }

  private fun send(ex: HttpExchange, out: Any?): Int {
    val raw = when (out) {
      is Raw -> out
      null, Unit -> Raw("{\"ok\":true}".toByteArray(), JSON)
      else -> Raw(gson.toJson(out).toByteArray(), JSON)
    }
    raw.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
    ex.responseHeaders.set("Content-Type", raw.type)
    if (raw.status == 304 || ex.requestMethod == "HEAD") {
      ex.sendResponseHeaders(raw.status, -1)
    } else {
      ex.sendResponseHeaders(raw.status, if (raw.bytes.isEmpty()) -1 else raw.bytes.size.toLong())
      if (raw.bytes.isNotEmpty()) ex.responseBody.use { it.write(raw.bytes) }
    }
    return raw.status
  }

  companion object { const val JSON = "application/json; charset=utf-8" }
}
