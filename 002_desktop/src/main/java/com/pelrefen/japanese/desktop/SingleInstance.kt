/*
 * Decides at startup whether this process is the primary one by taking an exclusive lock on a file
 * in the data directory. The winner opens a loopback listener and publishes its port. A later
 * process sends one line to that port and does not continue starting. acquire should run once,
 * before the rest of startup. Messages travel from forward over a socket to the server thread,
 * which reads one UTF-8 line per connection and passes it to onMessage.
 */
package com.pelrefen.japanese.desktop

import com.pelrefen.japanese.platform.AppLog
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.StandardOpenOption
import kotlin.concurrent.thread

/**
 * 单实例守护（桌面）。
 *
 * 保证同一时间只有一个应用进程作为主实例。后续启动不再自行继续，而是把
 * 自己的参数转发给主实例处理。
 *
 * 机制：数据目录下一把 FileLock 标识主实例；主实例监听一个回环随机端口，
 * 把端口号写进同目录的 instance.port 让后来者知道往哪投递。
 */
object SingleInstance {

    // 持有到进程结束——进程一死锁自动释放，没有悬挂锁的恢复问题。
    private var lock: FileLock? = null
    private var channel: FileChannel? = null

    /**
     * 申请成为主实例。返回 true 表示当前进程是主实例（继续正常启动）；
     * false 表示已有实例在跑（已尝试把参数投递给它）。
     *
     * onMessage 在主实例收到后续启动转发时回调（来自后台线程，需自行切主线程）。
     */
    fun acquire(dataDir: File, args: Array<String>, onMessage: (String) -> Unit): Boolean {
        val lockFile = File(dataDir, "instance.lock")
        val portFile = File(dataDir, "instance.port")
        // 锁文件打不开（目录只读等）时放行，按主实例继续启动。
        val ch = runCatching {
            FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        }.getOrElse { return true }
        // tryLock returns null when another process holds the lock. Any exception, such as a lock
        // already held inside this JVM, is handled the same way, so this process becomes a
        // forwarder.
        val acquired = runCatching { ch.tryLock() }.getOrNull()
        if (acquired == null) {
            // The losing process closes its channel so it keeps no open handle on the lock file.
            ch.close()
            forward(portFile, args)
            return false
        }
        // Both references stay in fields so the lock remains held for the life of the process.
        lock = acquired
        channel = ch
        startServer(portFile, onMessage)
        return true
    }

    private fun forward(portFile: File, args: Array<String>) {
        // A missing, empty or non-numeric port file leaves nowhere to deliver, so forwarding is
        // skipped. For example, " 51234\n" trims to 51234.
        val port = portFile.takeIf { it.exists() }?.readText()?.trim()?.toIntOrNull() ?: return
        // 有深链则转发深链本身，否则只发 show。
        val message = args.firstOrNull { it.startsWith("pelrefen://") || it.startsWith("https://app-links.example/") } ?: "show"
        runCatching {
            Socket(InetAddress.getLoopbackAddress(), port).use { socket ->
                val writer = socket.getOutputStream().bufferedWriter(Charsets.UTF_8)
                // The trailing newline ends the single line that the server reads with readLine.
                writer.write(message + "\n")
                writer.flush()
            }
        }.onFailure { AppLog.w("SingleInstance", "forward: ${it.message}") }
    }

    private fun startServer(portFile: File, onMessage: (String) -> Unit) {
        runCatching {
            // Port 0 lets the OS choose a free port. The socket binds only to loopback with a
            // backlog of 4, so only local connections reach it.
            val server = ServerSocket(0, 4, InetAddress.getLoopbackAddress())
            portFile.writeText(server.localPort.toString())
            // 干净退出时清掉端口文件；崩溃残留时锁已随进程释放，下一个主实例会重写端口文件。
            portFile.deleteOnExit()
            thread(name = "yz-single-instance", isDaemon = true) {
                while (true) {
                    // If accept throws, for example because the socket was closed, the thread ends
                    // and is not restarted.
                    val client = runCatching { server.accept() }.getOrNull() ?: return@thread
                    runCatching {
                        client.use { s ->
                            val line = BufferedReader(
                                InputStreamReader(s.getInputStream(), Charsets.UTF_8)
                            ).readLine()
                            // Only the first line of each connection is delivered. A client that
                            // closes without sending anything yields null and is ignored. An
                            // exception from onMessage is swallowed by the surrounding
                            // runCatching, so the loop keeps running.
                            if (line != null) onMessage(line)
                        }
                    }
                }
            }
        }.onFailure { AppLog.w("SingleInstance", "server: ${it.message}") }
    }
}
