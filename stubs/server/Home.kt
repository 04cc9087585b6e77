// Stand-in for the home and settings backend: the starter tasks (/api/starter-tasks, a small set in
// stubs/server/starter_tasks.json, relative to the working directory) with plain placeholder cover
// art drawn here (/starter-tasks/<slug>.jpg: a two-colour gradient from the slug), the feedback
// mailbox (/api/email/feedback: each message appended to feedback.jsonl in the data dir and printed
// as `FEEDBACK <kind> <message>`), and the tutorials manifest with its one placeholder clip
// (/files/tutorials/welcome.mp4: 2 s of colour and a tone, made once by Debian's ffmpeg; each fetch
// printed as `TUTORIAL welcome.mp4`).
package education.poly.tutor.stubs.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

private val tasks_file = File("stubs/server/starter_tasks.json")
private val feedback_lock = Any()

/** A 640×360 JPEG: a diagonal gradient between two colours picked by the slug's hash. */
private fun placeholder_art(slug: String): ByteArray {
    val hue = (slug.hashCode() and 0xffff) / 65535f
    val image = BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply {
        paint = GradientPaint(0f, 0f, Color.getHSBColor(hue, 0.5f, 0.9f), 640f, 360f, Color.getHSBColor(hue + 0.15f, 0.7f, 0.45f))
        fillRect(0, 0, 640, 360)
        dispose()
    }
    return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
}

/** The tutorial clip, made on first use; null when ffmpeg can't make it. */
@Synchronized
private fun tutorial_clip(): File? {
    val file = File(data_dir, "tutorials/welcome.mp4")
    if (file.exists()) return file
    file.parentFile.mkdirs()
    ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "color=c=0x3050c0:s=320x240:d=2:r=10",
        "-f", "lavfi", "-i", "sine=f=440:d=2", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", file.path)
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
    return file.takeIf { it.exists() }
}

fun Route.home_routes() {
    get("/api/starter-tasks") {
        call.require_user() ?: return@get
        call.json(JSONObject().put("tasks", JSONArray(tasks_file.readText())))
    }
    get("/starter-tasks/{file}") {
        val slug = call.parameters["file"]!!.removeSuffix(".jpg")
        val tasks = JSONArray(tasks_file.readText())
        if ((0 until tasks.length()).none { tasks.getJSONObject(it).optString("id") == slug }) {
            return@get call.respondText("", status = HttpStatusCode.NotFound)
        }
        call.respondBytes(placeholder_art(slug), ContentType.Image.JPEG)
    }
    post("/api/email/feedback") {
        val body = JSONObject(call.receiveText())
        val message = body.optString("message").trim()
        if (message.isEmpty()) return@post call.json(JSONObject().put("message", "empty message"), HttpStatusCode.BadRequest)
        body.put("user_id", call.user()?.optString("id"))
        synchronized(feedback_lock) { File(data_dir, "feedback.jsonl").appendText(body.toString() + "\n") }
        out("FEEDBACK ${body.optString("kind")} $message")
        call.json(JSONObject().put("ok", true))
    }
    get("/files/tutorials/manifest.json") {
        call.json(JSONObject().put("videos", JSONArray().put(JSONObject().put("id", "welcome").put("url", "/files/tutorials/welcome.mp4"))))
    }
    get("/files/tutorials/welcome.mp4") {
        out("TUTORIAL welcome.mp4")
        val clip = tutorial_clip() ?: return@get call.respondText("", status = HttpStatusCode.NotFound)
        call.respondBytes(clip.readBytes(), ContentType.Video.MP4)
    }
}
