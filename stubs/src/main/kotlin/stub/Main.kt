/*
 * Stand-in server for local runs and tests of the app: starts the admin API and the content API on
 * two loopback ports and prints their base URLs. State is kept in memory, and in a JSON file when
 * --state is given.
 *
 *   java -jar stubs/target/pelrefen-stub-server.jar [--admin-port 8001] [--content-port 8002]
 *        [--host 127.0.0.1] [--state FILE] [--data DIR] [--access-ttl SECONDS] [--words-db FILE]
 *
 * Ports may also come from PELREFEN_STUB_ADMIN_PORT and PELREFEN_STUB_CONTENT_PORT.
 */
package stub

import java.io.File
import kotlin.concurrent.fixedRateTimer
import kotlin.system.exitProcess

object Main {
  lateinit var db: Db
  /** Lifetime of content-site access tokens; short so that the app's refresh on 401 can be tried. */
  var accessTtlSec = 300L
  var wordsDb: File? = null
}

private fun adminError(status: Int, reason: String, msg: String) = mapOf("detail" to reason, "reason" to reason, "message" to msg)

private fun contentError(status: Int, reason: String, msg: String): Map<String, Any?> {
  // The app reads a 403 that carries a reason as an exhausted quota and one without as "members only".
  val body = linkedMapOf<String, Any?>("success" to false, "message" to msg, "error" to reason)
  if (!(status == 403 && reason == "member_required")) body["reason"] = reason
  return body
}

fun main(args: Array<String>) {
  val opts = HashMap<String, String>()
  var i = 0
  while (i < args.size) {
    val a = args[i]
    if (a == "-h" || a == "--help") {
      println("usage: [--admin-port N] [--content-port N] [--host H] [--state FILE] [--data DIR] [--access-ttl SECONDS] [--words-db FILE]")
      exitProcess(0)
    }
    if (!a.startsWith("--") || i + 1 >= args.size) { System.err.println("bad argument: $a (try --help)"); exitProcess(2) }
    opts[a.removePrefix("--")] = args[i + 1]; i += 2
  }
  val host = opts["host"] ?: "127.0.0.1"
  val adminPort = (opts["admin-port"] ?: System.getenv("PELREFEN_STUB_ADMIN_PORT") ?: "8001").toInt()
  val contentPort = (opts["content-port"] ?: System.getenv("PELREFEN_STUB_CONTENT_PORT") ?: "8002").toInt()
  opts["data"]?.let { Data.dir = File(it) }
  opts["access-ttl"]?.let { Main.accessTtlSec = it.toLong() }
  Main.wordsDb = opts["words-db"]?.let { File(it) }
  Main.db = Db(opts["state"]?.let { File(it) })
  listOf("admin.json", "content.json", "grammar.json", "qbank.json").forEach { Data.load(it) }

  val admin = Router("admin", ::adminError).also { Admin.routes(it) }
  val content = Router("content", ::contentError).also { Content.routes(it); Exam.routes(it) }
  admin.start(host, adminPort)
  content.start(host, contentPort)

  if (opts["state"] != null) {
    fixedRateTimer("state-save", daemon = true, period = 2000) { synchronized(stateLock) { Main.db.save() } }
    Runtime.getRuntime().addShutdownHook(Thread { synchronized(stateLock) { Main.db.save() } })
  }
  val shown = if (host == "0.0.0.0") "127.0.0.1" else host
  println("Stand-in server for local runs (not the real services). Content access tokens live ${Main.accessTtlSec} s.")
  println("PELREFEN_ADMIN_API_URL=http://$shown:$adminPort")
  println("PELREFEN_SHADOW_API_URL=http://$shown:$contentPort")
}
