package education.poly.tutor.host

import java.io.File

/**
 * The stub server (stubs/server) in a process of its own, on loopback, with this JVM's class path.
 * Every line it prints goes to [log] (when given) and to [lines], where the tests read the sign-in codes.
 * [options] go to the stub as they are (e.g. "--min-build", "1030004"); without a "--port" it takes a free one.
 */
class StubServer(data: File, private val log: File? = null, vararg options: String) {
    val lines = java.util.concurrent.CopyOnWriteArrayList<String>()
    private val process: Process
    val base: String

    init {
        val java_bin = File(System.getProperty("java.home"), "bin/java").path
        process = ProcessBuilder(java_bin, "-cp", System.getProperty("java.class.path"),
            "education.poly.tutor.stubs.server.MainKt", *options, "--port", "0", "--data", data.path)
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val reader = process.inputStream.bufferedReader()
        val writer = log?.let { it.parentFile?.mkdirs(); it.appendText(""); java.io.FileWriter(it, true) }
        fun keep(line: String) {
            lines.add(line)
            writer?.apply { write(line + "\n"); flush() }
        }
        var port: String? = null
        while (port == null) {
            val line = reader.readLine() ?: error("the stub server stopped: ${lines.joinToString("\n")}")
            keep(line)
            port = line.removePrefix("STUB LISTENING ").takeIf { line.startsWith("STUB LISTENING ") }
        }
        base = "http://127.0.0.1:$port"
        Thread { reader.forEachLine(::keep) }.apply { isDaemon = true }.start()
    }

    /** The sign-in code the server printed for [address] after its line [after], waiting for it a little. */
    fun code_for(address: String, after: Int = 0): String? {
        repeat(100) {
            lines.drop(after).lastOrNull { it.startsWith("CODE ") && it.split(" ")[2] == address }?.let { return it.split(" ")[3] }
            Thread.sleep(50)
        }
        return null
    }

    fun stop() = process.destroy()
}
