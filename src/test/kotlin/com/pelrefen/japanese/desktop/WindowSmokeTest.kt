/*
 * The program's start opens its window on a new data folder and exits 0 in the window
 * smoke mode. It runs Main.kt in a child JVM with this test's class path, on the DISPLAY that is
 * set (CI runs the tests under xvfb-run), or else on an Xvfb display started here.
 */
package com.pelrefen.japanese.desktop

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WindowSmokeTest {
    @Test
    fun windowSmokeRunExitsZeroOnANewDataFolder() {
        var xvfb: Process? = null
        val display = System.getenv("DISPLAY")?.takeIf { it.isNotBlank() } ?: run {
            val d = ":${(100..199).random()}"
            xvfb = ProcessBuilder("Xvfb", d, "-screen", "0", "1280x800x24").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            Thread.sleep(1_500)
            check(xvfb!!.isAlive) { "no DISPLAY and Xvfb did not start (install xvfb or run under xvfb-run -a)" }
            d
        }
        val home = Files.createTempDirectory("smoke-home-").toFile()
        val log = File(home, "app.log")
        try {
            val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
            val java = File(System.getProperty("java.home"), "bin/java").path
            val pb = ProcessBuilder(
                java, "-Duser.home=$home", "-Dpelrefen.smoke=window", "-cp", classPath,
                "com.pelrefen.japanese.desktop.MainKt",
            ).redirectErrorStream(true).redirectOutput(log)
            pb.environment()["DISPLAY"] = display
            val p = pb.start()
            val finished = p.waitFor(180, TimeUnit.SECONDS)
            if (!finished) p.destroyForcibly()
            val out = log.readText()
            assertTrue(finished, "smoke run did not finish:\n$out")
            assertEquals(0, p.exitValue(), out)
            assertTrue(Regex("smoke ok: \\S+").containsMatchIn(out), out)
        } finally {
            xvfb?.destroy()
            home.deleteRecursively()
        }
    }
}
