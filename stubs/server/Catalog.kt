// Stand-in for the published catalog's host (reader/CsvCatalog.kt takes it from the dev server): a
// small catalog of two books written for the tests, in stubs/server/catalog (relative to the working
// directory). Serves <base>/index.json and each version's metadata and text CSV, with "{base}" in
// them replaced by this server's address, and each line's audio, spoken from the CSV's words by
// the speech stand-in (espeak-ng) as WAV.
package education.poly.tutor.stubs.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.io.File

private val catalog_dir = File("stubs/server/catalog")

private suspend fun ApplicationCall.catalog_file(path: String) {
    val file = File(catalog_dir, path)
    if (!file.isFile) return respondText("", status = HttpStatusCode.NotFound)
    val type = if (path.endsWith(".csv")) ContentType.Text.CSV else ContentType.Application.Json
    respondText(file.readText().replace("{base}", "http://${request.headers["Host"]}"), type)
}

fun Route.catalog_routes() {
    get("/index.json") { call.catalog_file("index.json") }
    get("/catalog/{set}/{file}") { call.catalog_file("${call.parameters["set"]}/${call.parameters["file"]}") }
    // Audio files are named by the metadata's filename_pattern "{index}-{chapter}-{line}.{format}".
    get("/catalog/{set}/audio/{locale}/{file}") {
        val key = call.parameters["file"]!!.substringBefore(".").split("-").map { it.toIntOrNull().toString() }
        val csv = File(catalog_dir, "${call.parameters["set"]}/${call.parameters["locale"]}.csv")
        val words = csv.takeIf { it.isFile }?.readLines()?.map { it.split(",") }
            ?.firstOrNull { it.size > 3 && it.take(3) == key }?.get(3)
            ?: return@get call.respondText("", status = HttpStatusCode.NotFound)
        val text = words.replace("|", if (has_han(words)) "" else " ")
        call.respondBytes(wav(speech_pcm(text)), ContentType("audio", "wav"))
    }
}
