// Stand-in for the day-video service. POST /api/day-video/create ({chat_id, voice, attempt_id}) reads
// the chat's rows from the user's sync store (Sync.kt): it answers `missing_images` with the photo
// hashes this stub lacks (the app PUTs them to /api/chat/image), else `created` and writes a
// `day_videos` row (id = attempt_id) that moves pending → processing → ready (or failed, with the
// error: under 3 photos, or a render that fails or runs over a minute) through sync. The renderer is a
// plain stand-in, not the product's: an MP4 slideshow (360×640, Debian's ffmpeg) of the chat's photos
// over espeak-ng speech of the chat's lines in the chosen voice (Speech.kt's speech_pcm), with a transcript whose word times
// are spread over each line by length. The captioned and clean variants are the same file (no
// captions are burnt in). GET /api/day-video/{id}/file[?variant=clean] and /thumbnail serve them
// from day-videos/ in the data dir, beside each video's chosen voice (<id>.voice). When the stub starts,
// resume_day_videos renders again each video that an earlier run left pending or processing.
package education.poly.tutor.stubs.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

private fun video_file(name: String) = File(data_dir, "day-videos/$name")

private fun now() = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now())

/** A chat row's `lines` (stored as JSON text, or an array when pushed as one). */
private fun lines_of(row: JSONObject): List<JSONObject> =
    JSONArray(row.opt("lines")?.toString() ?: "[]").let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }

/** A line's photo hashes: its "i" paths (chat-images/<hash>.jpg), one string or a list. */
private fun hashes_of(line: JSONObject): List<String> {
    val images = line.optJSONArray("i")?.let { a -> (0 until a.length()).map { a.getString(it) } }
        ?: listOfNotNull(line.opt("i") as? String)
    return images.map { it.substringAfterLast("/").removeSuffix(".jpg") }
}

/** Runs [command]; one that fails, or that has not ended within a minute, is stopped and throws. */
private fun run(vararg command: String) {
    val log = File.createTempFile("ffmpeg", ".log")
    val process = ProcessBuilder(*command).redirectErrorStream(true).redirectOutput(log).start()
    val ended = process.waitFor(60, TimeUnit.SECONDS)
    if (!ended) process.destroyForcibly().waitFor()
    val output = log.readText().also { log.delete() }
    if (!ended) error("${command[0]} did not end within a minute")
    if (process.exitValue() != 0) error("${command[0]} failed: ${output.takeLast(300)}")
}

/** A synced chat as the renderer needs it: its photo hashes, its lines (text, zh) and its title. */
private class Chat(val hashes: List<String>, val lines: List<Pair<String, String>>, val title: String)

/** [chat_id] as the user's sync store (Sync.kt) holds it now; null until the chat is synced. */
private fun chat_of(user_id: String, chat_id: String): Chat? {
    val chat = SyncStore.rows(user_id, "chats").firstOrNull { it.optString("id") == chat_id } ?: return null
    val lines = SyncStore.rows(user_id, "chat_messages").filter { it.optString("chat_id") == chat_id }
        .sortedBy { it.optString("created_at") }.flatMap { lines_of(it) }
    val language = chat.optString("language").ifEmpty { "en" }
    val texts = lines.mapNotNull { line ->
        val text = line.keys().asSequence().firstOrNull { it.startsWith(language) }?.let { line.optString(it) }
        val zh = line.keys().asSequence().firstOrNull { it.startsWith("zh") && it != language }?.let { line.optString(it) }
        text?.takeIf { it.isNotBlank() }?.let { it to (zh ?: "") }
    }
    val title = chat.opt("title")?.toString()?.takeIf { it.isNotEmpty() && it != "null" } ?: "My day"
    return Chat(lines.flatMap { hashes_of(it) }.distinct(), texts, title)
}

/**
 * Renders [row]'s video of [chat_id] in [voice] and marks it ready, or failed. The chat's lines and photos
 * are read when it renders: a chat whose turn is still under way reaches the server when the turn ends,
 * so it is awaited for a minute.
 */
private fun render(user_id: String, row: JSONObject, chat_id: String, voice: String) {
    fun save(vararg pairs: Pair<String, Any>) {
        pairs.forEach { (k, v) -> row.put(k, v) }
        SyncStore.put(user_id, "day_videos", JSONObject(row.put("updated_at", now()).toString()))
    }
    try {
        Thread.sleep(1500)
        var chat = chat_of(user_id, chat_id)
        val deadline = System.currentTimeMillis() + 60_000
        while ((chat == null || chat.hashes.size < 3 || chat.hashes.any { !image_file(it).exists() }) && System.currentTimeMillis() < deadline) {
            Thread.sleep(1000)
            chat = chat_of(user_id, chat_id)
        }
        if (chat == null || chat.hashes.size < 3) error("a day video needs a synced chat with 3 photos")
        val photos = chat.hashes.map { image_file(it) }
        photos.firstOrNull { !it.exists() }?.let { error("photo ${it.name} is missing") }
        save("status" to "processing", "title" to JSONObject().put("en", chat.title).put("zh", chat.title))
        val id = row.getString("id")
        val pcm = java.io.ByteArrayOutputStream()
        val transcript = JSONArray()
        for ((text, zh) in chat.lines) {
            val start = pcm.size() / 48
            pcm.write(speech_pcm(text, voice = voice))
            val end = pcm.size() / 48
            val words = Regex("[\\p{L}\\p{N}']+").findAll(text).map { it.value }.toList()
            val total = words.sumOf { it.length }.coerceAtLeast(1)
            var at = 0
            val timed = JSONArray()
            for (w in words) {
                val from = start + (end - start) * at / total
                at += w.length
                timed.put(JSONObject().put("text", w).put("start_ms", from).put("end_ms", start + (end - start) * at / total))
            }
            transcript.put(JSONObject().put("start_ms", start).put("end_ms", end).put("zh", zh).put("words", timed))
        }
        val duration_ms = maxOf(pcm.size() / 48, 2000 * photos.size)
        val dir = video_file("").apply { mkdirs() }
        val wav = File(dir, "$id.wav").apply { writeBytes(wav(pcm.toByteArray())) }
        val each = "${duration_ms / photos.size / 1000.0}"
        val inputs = photos.flatMap { listOf("-loop", "1", "-t", each, "-i", it.path) }
        val scale = photos.indices.joinToString("") {
            "[$it:v]scale=360:640:force_original_aspect_ratio=decrease,pad=360:640:(ow-iw)/2:(oh-ih)/2,setsar=1,fps=25[v$it];"
        }
        val concat = photos.indices.joinToString("") { "[v$it]" } + "concat=n=${photos.size}:v=1:a=0[v];[${photos.size}:a]apad[a]"
        val mp4 = File(dir, "$id.mp4")
        run("ffmpeg", "-y", "-loglevel", "error", *inputs.toTypedArray(), "-i", wav.path, "-filter_complex", scale + concat,
            "-map", "[v]", "-map", "[a]", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-t", "${duration_ms / 1000.0}",
            "-movflags", "+faststart", mp4.path)
        run("ffmpeg", "-y", "-loglevel", "error", "-i", mp4.path, "-frames:v", "1", File(dir, "$id.jpg").path)
        mp4.copyTo(File(dir, "$id.clean.mp4"), overwrite = true)
        wav.delete()
        save("status" to "ready", "duration_ms" to duration_ms, "clean_video_path" to "day-videos/$id.clean.mp4",
            "transcript" to JSONObject().put("version", 1).put("lines", transcript))
    } catch (e: Exception) {
        out("DAY VIDEO ${row.getString("id")} failed: ${e.message}")
        save("status" to "failed", "error" to (e.message ?: "render failed"))
    }
}

/** Renders again, in its chosen voice, each day video that an earlier run of the stub left unfinished. */
fun resume_day_videos() {
    for (user_id in SyncStore.users()) {
        for (row in SyncStore.rows(user_id, "day_videos").filter { it.optString("status") in setOf("pending", "processing") }) {
            val voice = video_file("${row.getString("id")}.voice").takeIf { it.exists() }?.readText() ?: ""
            out("DAY VIDEO ${row.getString("id")} resumed voice=$voice")
            thread { render(user_id, JSONObject(row.toString()), row.optString("chat_id"), voice) }
        }
    }
}

fun Route.day_video_routes() {
    post("/api/day-video/create") {
        val user_id = (call.require_user() ?: return@post).getString("id")
        val body = JSONObject(call.receiveText())
        val chat_id = body.optString("chat_id")
        val chat = chat_of(user_id, chat_id)
        val missing = chat?.hashes.orEmpty().filter { !image_file(it).exists() }
        if (missing.isNotEmpty()) return@post call.json(JSONObject().put("result", "missing_images").put("missing_images", JSONArray(missing)))
        val title = chat?.title ?: "My day"
        val at = now()
        val row = JSONObject().put("id", body.optString("attempt_id").ifEmpty { UUID.randomUUID().toString() })
            .put("chat_id", chat_id).put("status", "pending").put("title", JSONObject().put("en", title).put("zh", title))
            .put("created_at", at).put("updated_at", at)
        SyncStore.put(user_id, "day_videos", row)
        val voice = body.optString("voice")
        out("DAY VIDEO ${row.getString("id")} voice=$voice")
        video_file("${row.getString("id")}.voice").apply { parentFile.mkdirs() }.writeText(voice)
        thread { render(user_id, JSONObject(row.toString()), chat_id, voice) }
        call.json(JSONObject().put("result", "created").put("day_video_id", row.getString("id")))
    }
    get("/api/day-video/{id}/file") {
        call.require_user() ?: return@get
        val id = call.parameters["id"]!!
        val file = video_file(if (call.request.queryParameters["variant"] == "clean") "$id.clean.mp4" else "$id.mp4")
        if (!file.exists()) return@get call.respondText("", status = HttpStatusCode.NotFound)
        call.respondBytes(file.readBytes(), ContentType.Video.MP4)
    }
    get("/api/day-video/{id}/thumbnail") {
        call.require_user() ?: return@get
        val file = video_file("${call.parameters["id"]}.jpg")
        if (!file.exists()) return@get call.respondText("", status = HttpStatusCode.NotFound)
        call.respondBytes(file.readBytes(), ContentType.Image.JPEG)
    }
}
