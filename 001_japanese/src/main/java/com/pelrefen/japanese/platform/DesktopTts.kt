/*
 * Speaks text by launching the operating system's own speech command as a child process, picking
 * macOS, Windows (PowerShell) or espeak-ng at runtime. At construction, a background coroutine
 * asks the same tool for its installed Japanese voices and publishes them through a state flow.
 * Each speak call stops the previous utterance, starts a new process and waits on it on the IO
 * dispatcher. The `current` field holds the running process and is shared by the speak paths and
 * `stop()`, which is how a new request or a shutdown interrupts speech. Start and finish callbacks
 * are always posted to the Swing event thread.
 */
package com.pelrefen.japanese.platform

import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Text-to-speech through the platform's command-line synthesizers:
 *  - macOS:   `say`
 *  - Windows: System.Speech via PowerShell (any installed ja-* voice)
 *  - other:   `espeak-ng -v ja`
 */
class DesktopTts : TtsEngine {

    /**
     * A SupervisorJob keeps one failed launch from cancelling the others, and the IO dispatcher
     * suits the blocking `waitFor()` and process reads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _voices = MutableStateFlow<List<JapaneseTtsVoice>>(emptyList())
    override val japaneseVoices: StateFlow<List<JapaneseTtsVoice>> = _voices.asStateFlow()
    /**
     * This becomes true once voice listing ends, even when the listing failed and the list is
     * empty.
     */
    @Volatile override var isReady: Boolean = false
        private set
    @Volatile private var rate: Float = 1.0f
    @Volatile private var preferredId: String? = null
    /**
     * This is the process of the latest utterance, or null when idle; `stop()` reads it and the
     * speak coroutines write it.
     */
    @Volatile private var current: Process? = null
    private val lock = Any()
    private var generation = 0

    init {
        scope.launch {
            // Any exception while listing voices leaves the published list empty rather than
            // failing the scope.
            _voices.value = runCatching { listVoices() }.getOrDefault(emptyList())
            isReady = true
        }
    }

    /**
     * Callers' callbacks run on the Swing event thread, never on the IO worker.
     */
    private fun ui(block: () -> Unit) = SwingUtilities.invokeLater { block() }

    override fun speak(text: String, onStart: () -> Unit, onDone: () -> Unit) {
        val gen = stopAndClaim()
        scope.launch {
            // If the process cannot be started, only `onDone` fires, so a caller never sees
            // `onStart` without a matching `onDone`.
            val process = runCatching { startProcess(text) }.getOrNull() ?: run {
                ui(onDone)
                return@launch
            }
            if (!claim(gen, process)) {
                ui(onDone)
                return@launch
            }
            ui(onStart)
            // stop() destroys the process, so waitFor() returns and onDone still fires.
            runCatching { process.waitFor() }
            // The identity check keeps a slow finisher from clearing a newer process that a later
            // `speak` has already stored.
            if (current === process) current = null
            ui(onDone)
        }
    }

    override fun speakChinese(text: String, onStart: () -> Unit, onDone: () -> Unit) {
        val gen = stopAndClaim()
        scope.launch {
            // `startChineseProcess` returns null on platforms without a Chinese path, and the
            // elvis branch then reports completion at once.
            val process = runCatching { startChineseProcess(text) }.getOrNull() ?: run {
                ui(onDone)
                return@launch
            }
            if (!claim(gen, process)) {
                ui(onDone)
                return@launch
            }
            ui(onStart)
            runCatching { process.waitFor() }
            if (current === process) current = null
            ui(onDone)
        }
    }

    override fun stop() {
        // Destroying the process unblocks the waiting coroutine, which then clears its own
        // reference and fires `onDone`.
        synchronized(lock) {
            generation++
            current?.let { runCatching { it.destroy() } }
            current = null
        }
    }

    private fun stopAndClaim(): Int = synchronized(lock) {
        stop()
        generation
    }

    private fun claim(gen: Int, process: Process): Boolean {
        val ok = synchronized(lock) {
            if (generation == gen) current = process
            generation == gen
        }
        if (!ok) runCatching { process.destroy() }
        return ok
    }

    override fun setRate(rate: Float) {
        this.rate = rate
    }

    override fun setPreferredVoice(voiceId: String?) {
        // A blank id is stored as null, so `chosenVoice()` falls back to the first listed voice.
        preferredId = voiceId?.takeIf { it.isNotBlank() }
    }

    override fun shutdown() = stop()

    /**
     * An unknown or null preferred id falls back to the first voice; on macOS that is the
     * highest-ranked one, because the list is sorted by rank.
     */
    private fun chosenVoice(): JapaneseTtsVoice? =
        _voices.value.firstOrNull { it.id == preferredId } ?: _voices.value.firstOrNull()

    private fun startProcess(text: String): Process {
        val voice = chosenVoice()
        return when {
            PlatformContext.isMac -> {
                // The words-per-minute value is 175 scaled by rate and then clamped. For example,
                // rate 1.5 gives 262, and rate 0.2 gives 35, which is raised to 80.
                val wpm = (175 * rate).toInt().coerceIn(80, 400)
                val cmd = mutableListOf("say", "-r", wpm.toString())
                if (voice != null) {
                    cmd += "-v"
                    cmd += voice.id
                }
                cmd += text
                ProcessBuilder(cmd).redirectErrorStream(true).start()
            }

            PlatformContext.isWindows -> {
                // The text goes through a temp UTF-8 file that PowerShell reads back.
                val tmp = java.io.File.createTempFile("yz_tts_", ".txt")
                tmp.writeText(text, Charsets.UTF_8)
                tmp.deleteOnExit()
                // The SAPI rate maps 1.0 to 0 in steps of 0.1. For example, rate 1.5 gives 5, rate
                // 0.5 gives -5, and rate 3.0 gives 20, which is clamped to 10. `toInt` truncates,
                // so 1.05 gives 0.
                val sapiRate = ((rate - 1f) * 10).toInt().coerceIn(-10, 10)
                // Single quotes are doubled to stay inside the PowerShell string literal.
                val select = voice?.let {
                    "try { \$s.SelectVoice('${it.id.replace("'", "''")}') } catch {}"
                } ?: ""
                val script = buildString {
                    append("Add-Type -AssemblyName System.Speech; ")
                    append("\$s = New-Object System.Speech.Synthesis.SpeechSynthesizer; ")
                    append(select)
                    append(" \$s.Rate = $sapiRate; ")
                    append("\$t = Get-Content -Raw -Encoding UTF8 '${tmp.absolutePath.replace("'", "''")}'; ")
                    append("\$s.Speak(\$t)")
                }
                ProcessBuilder(
                    "powershell", "-NoProfile", "-NonInteractive", "-Command", script,
                ).redirectErrorStream(true).start().also { p -> p.onExit().thenRun { tmp.delete() } }
            }

            else -> {
                // espeak-ng -v ja (system must have espeak-ng + a ja voice installed).
                val wpm = (175 * rate).toInt().coerceIn(80, 400)
                // The text is passed as one argument, so the shell does not split or interpret it.
                ProcessBuilder("espeak-ng", "-v", "ja", "-s", wpm.toString(), text)
                    .redirectErrorStream(true).start()
            }
        }
    }

    /**
     * The rate conversion matches `startProcess`. The voice comes from the fixed constants, not
     * from the preferred Japanese voice.
     */
    private fun startChineseProcess(text: String): Process? {
        // Only macOS and Windows have a Chinese voice path; other platforms return null.
        val wpm = (175 * rate).toInt().coerceIn(80, 400)
        return when {
            PlatformContext.isMac ->
                ProcessBuilder("say", "-v", MAC_CHINESE_VOICE, "-r", wpm.toString(), text)
                    .redirectErrorStream(true).start()

            PlatformContext.isWindows -> {
                val tmp = java.io.File.createTempFile("yz_tts_zh_", ".txt")
                tmp.writeText(text, Charsets.UTF_8)
                tmp.deleteOnExit()
                val sapiRate = ((rate - 1f) * 10).toInt().coerceIn(-10, 10)
                val script = buildString {
                    append("Add-Type -AssemblyName System.Speech; ")
                    append("\$s = New-Object System.Speech.Synthesis.SpeechSynthesizer; ")
                    append("try { \$s.SelectVoiceByHints([System.Speech.Synthesis.VoiceGender]::NotSet, ")
                    append("[System.Speech.Synthesis.VoiceAge]::NotSet, 0, ")
                    append("[System.Globalization.CultureInfo]::GetCultureInfo('")
                    append(WINDOWS_CHINESE_CULTURE)
                    // If no voice matches the culture, the script exits with code 0 before
                    // speaking, so the caller simply sees a normal finish.
                    append("')) } catch { exit 0 }; ")
                    append("\$s.Rate = $sapiRate; ")
                    append("\$t = Get-Content -Raw -Encoding UTF8 '${tmp.absolutePath.replace("'", "''")}'; ")
                    append("\$s.Speak(\$t)")
                }
                ProcessBuilder(
                    "powershell", "-NoProfile", "-NonInteractive", "-Command", script,
                ).redirectErrorStream(true).start().also { p -> p.onExit().thenRun { tmp.delete() } }
            }

            else -> null
        }
    }

    /**
     * The output is scanned line by line; lines that don't match the expected shape, or that
     * aren't Japanese, are dropped.
     */
    private suspend fun listVoices(): List<JapaneseTtsVoice> = withContext(Dispatchers.IO) {
        when {
            PlatformContext.isMac -> {
                val out = ProcessBuilder("say", "-v", "?")
                    .redirectErrorStream(true).start()
                    .inputStream.bufferedReader(Charsets.UTF_8).readText()
                out.lines().mapNotNull { line ->
                    // "Name      ja_JP    # description" — name is column-aligned to ≥2 spaces.
                    val m = Regex("^(.+?)\\s{2,}(\\w{2}_\\w{2})\\s").find(line) ?: return@mapNotNull null
                    val name = m.groupValues[1].trim()
                    val locale = m.groupValues[2]
                    if (!locale.startsWith("ja")) return@mapNotNull null
                    // A name containing "Premium", "Enhanced" or a parenthesis is ranked 400 and
                    // gets the first label suffix; any other name gets 200.
                    val premium = name.contains("Premium", ignoreCase = true) ||
                        name.contains("Enhanced", ignoreCase = true) ||
                        name.contains("(", ignoreCase = true)
                    JapaneseTtsVoice(
                        id = name,
                        name = name,
                        label = "$name（${if (premium) "增强" else "标准"}）",
                        qualityRank = if (premium) 400 else 200,
                        locale = locale.replace('_', '-'),
                    )
                }.sortedByDescending { it.qualityRank }
            }

            PlatformContext.isWindows -> {
                val script = "Add-Type -AssemblyName System.Speech; " +
                    "\$s = New-Object System.Speech.Synthesis.SpeechSynthesizer; " +
                    "\$s.GetInstalledVoices() | ForEach-Object { \$_.VoiceInfo.Name + '|' + \$_.VoiceInfo.Culture }"
                val out = ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command", script)
                    .redirectErrorStream(true).start()
                    .inputStream.bufferedReader(Charsets.UTF_8).readText()
                // Each output line is expected as "Name|Culture", such as "Some Voice|ja-JP";
                // lines with no separator or with a non-ja culture are skipped.
                out.lines().mapNotNull { line ->
                    val parts = line.trim().split('|')
                    if (parts.size >= 2 && parts[1].startsWith("ja", ignoreCase = true)) {
                        JapaneseTtsVoice(
                            id = parts[0],
                            name = parts[0],
                            label = "${parts[0]}（标准）",
                            qualityRank = 300,
                            locale = parts[1],
                        )
                    } else null
                }
            }

            else -> {
                // The check passes only if `espeak-ng --version` runs and exits with 0; a missing
                // binary throws and counts as false.
                val ok = runCatching {
                    ProcessBuilder("espeak-ng", "--version").start().waitFor() == 0
                }.getOrDefault(false)
                // The single voice's id "ja" matches the fixed `-v ja` flag used by
                // `startProcess`.
                if (ok) listOf(JapaneseTtsVoice("ja", "espeak-ng", "espeak-ng（标准）", 100, "ja"))
                else emptyList()
            }
        }
    }

    /**
     * These are the fixed voice and culture used by the Chinese speech path on macOS and Windows.
     */
    companion object {
        const val MAC_CHINESE_VOICE = "Tingting"
        const val WINDOWS_CHINESE_CULTURE = "zh-CN"
    }
}
