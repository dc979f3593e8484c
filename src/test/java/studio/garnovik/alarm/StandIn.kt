package studio.garnovik.alarm

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.CopyOnWriteArrayList

/** Starts stubs/server.py on a free port and points the app at it through Endpoints.PROPERTY. */
class StandIn(vararg extra: String) : AutoCloseable {
    private val process: Process = ProcessBuilder(listOf("python3", "stubs/server.py", "--port", "0") + extra)
        .redirectError(File("target/stand-in.log")).start()
    val lines = CopyOnWriteArrayList<String>()
    val url: String

    init {
        val reader = BufferedReader(InputStreamReader(process.inputStream))
        url = reader.readLine().substringAfter("listening on ").trim()
        Thread { reader.lineSequence().forEach { lines += it } }.apply { isDaemon = true }.start()
        System.setProperty(Endpoints.PROPERTY, url)
    }

    /** The last SMS code the server "sent" to this phone. */
    fun smsCode(phone: String): String {
        repeat(50) {
            lines.lastOrNull { it.startsWith("SMS code for $phone") }?.let { return it.substringAfterLast(' ') }
            Thread.sleep(100)
        }
        error("no code sent to $phone")
    }

    override fun close() {
        System.clearProperty(Endpoints.PROPERTY)
        process.destroy()
    }
}
