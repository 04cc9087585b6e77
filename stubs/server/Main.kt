// Stand-in for the app's backend: a small loopback server the app and the tests talk to instead of
// the real API. Each area lives in its own file and adds its routes below.
package education.poly.tutor.stubs.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

lateinit var data_dir: File

/** One line to stdout, flushed at once (the host and the tests read it). */
fun out(line: String) = synchronized(System.out) {
    println(line)
    System.out.flush()
}

suspend fun ApplicationCall.json(body: JSONObject, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(body.toString(), ContentType.Application.Json, status)

/** Options: `--port N` (0 = a free one), `--data DIR` (default a new temp dir). */
fun main(args: Array<String>) {
    fun option(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args[it + 1] }
    data_dir = option("--data")?.let { File(it).apply { mkdirs() } }
        ?: Files.createTempDirectory("tutor-stub").toFile()
    Accounts.load()
    val server = embeddedServer(CIO, host = "127.0.0.1", port = option("--port")?.toInt() ?: 0) {
        install(WebSockets)
        routing {
            accounts_routes()
            log_routes()
            sync_routes(option("--min-build")?.toLong() ?: 0)
            chat_routes(option("--turn-allowance")?.toInt() ?: 200)
            chat_image_routes()
            speech_routes()
            translate_routes()
            generate_text_routes()
            catalog_routes()
            home_routes()
            day_video_routes()
        }
    }.start(wait = false)
    resume_day_videos()
    out("STUB LISTENING ${runBlocking { server.engine.resolvedConnectors().first().port }}")
    Thread.currentThread().join()
}
