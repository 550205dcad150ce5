/*
 * Test fixture: one stand-in server process (stubs/target/pelrefen-stub-server.jar) per test JVM,
 * on free loopback ports, and app containers built the way the program builds them, each on its
 * own temporary data folder and database. ShadowApiClient and ExamApiClient read the content URL
 * once, so the URLs are set before their first use and checked after. The platform services are
 * the desktop ones (nothing plays unless asked; the store cannot purchase).
 */
package com.pelrefen.japanese.data.api

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.exam.ShadowAuthRepository
import com.pelrefen.japanese.data.listen.ShadowApiClient
import com.pelrefen.japanese.platform.AppConfig
import com.pelrefen.japanese.platform.DesktopPlatformServices
import com.pelrefen.japanese.platform.PlatformContext
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.runBlocking

object StandIn {
    /** Lifetime of content-site access tokens in the stand-in, short so that expiry can be tried. */
    const val ACCESS_TTL_SEC = 3L

    private val jar = File(System.getProperty("user.dir"), "stubs/target/pelrefen-stub-server.jar")
    private val log: File = File.createTempFile("stand-in-", ".log").apply { deleteOnExit() }
    private val process: Process by lazy { launch() }

    private lateinit var adminUrl: String
    private lateinit var contentUrl: String

    private fun launch(): Process {
        check(jar.isFile) {
            "stand-in server jar missing: $jar (build it first: mvn -B -q -f stubs/pom.xml package)"
        }
        val (adminPort, contentPort) = ServerSocket(0).use { a -> ServerSocket(0).use { c -> a.localPort to c.localPort } }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(
            java, "-jar", jar.path, "--host", "127.0.0.1",
            "--admin-port", "$adminPort", "--content-port", "$contentPort", "--access-ttl", "$ACCESS_TTL_SEC",
        ).redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            val text = log.readText()
            val admin = Regex("PELREFEN_ADMIN_API_URL=(\\S+)").find(text)?.groupValues?.get(1)
            val content = Regex("PELREFEN_SHADOW_API_URL=(\\S+)").find(text)?.groupValues?.get(1)
            if (admin != null && content != null) {
                adminUrl = admin
                contentUrl = content
                return p
            }
            check(p.isAlive && System.currentTimeMillis() < deadline) { "stand-in server did not start:\n$text" }
            Thread.sleep(100)
        }
    }

    /** Starts the server once and points the app's configuration at it. */
    fun ensureStarted() {
        process
        AppConfig.adminApiUrl = adminUrl
        AppConfig.shadowApiUrl = contentUrl
        check(ShadowApiClient.baseUrl() == contentUrl) {
            "ShadowApiClient was first used with ${ShadowApiClient.baseUrl()}, before the stand-in server was set"
        }
    }

    /** Number of request lines the server has logged so far. */
    fun logLines(): List<String> = log.readLines().filter { it.startsWith("[admin] ") || it.startsWith("[content] ") }

    /** Request lines logged after [from] (a size of [logLines]) that contain [part]; waits briefly for late lines. */
    fun requestsSince(from: Int, part: String, atLeast: Int = 1): List<String> {
        val deadline = System.currentTimeMillis() + 2_000
        while (true) {
            val hits = logLines().drop(from).filter { part in it }
            if (hits.size >= atLeast || System.currentTimeMillis() > deadline) return hits
            Thread.sleep(50)
        }
    }

    private val dirs = mutableListOf<File>()
    private val apps = mutableListOf<AppContainer>()

    /** A new app container (which becomes AppContainer.instance) on a fresh data folder and database. */
    fun newApp(): AppContainer {
        ensureStarted()
        val dir = Files.createTempDirectory("api-test-").toFile().also { dirs += it }
        val context = PlatformContext(dataDir = dir)
        return AppContainer(context, DesktopPlatformServices(context), AppDatabase.build(context)).also { apps += it }
    }

    fun newEmail(): String = "u-${UUID.randomUUID().toString().take(8)}@example.test"

    /** A new container signed in as a newly registered account, linked to the content site. */
    fun signedInApp(email: String = newEmail(), password: String = "pw-123456"): AppContainer {
        val app = newApp()
        runBlocking { app.authService.register(email, password, "Tester").getOrThrow() }
        ShadowAuthRepository.signOut()
        check(runBlocking { ShadowAuthRepository.ensureLinked() }) { "content-site login failed: ${ShadowAuthRepository.state.value}" }
        return app
    }

    fun cleanUp() {
        apps.forEach { runCatching { it.database.close() } }
        apps.clear()
        dirs.forEach { it.deleteRecursively() }
        dirs.clear()
    }
}
