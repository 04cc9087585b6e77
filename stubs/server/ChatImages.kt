// Stand-in for the chat photo store: PUT /api/chat/image?hash= keeps the body as
// chat-images/<hash>.jpg in the data dir when its SHA-256 (lowercase hex, as the app's
// ChatImageStore names photos) equals the hash, else answers 400; GET returns the bytes, or 404.
// The chat socket (Chat.kt) asks the app for the photos of a turn that are missing here.
package education.poly.tutor.stubs.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

fun image_file(hash: String) = File(data_dir, "chat-images/$hash.jpg")

fun Route.chat_image_routes() {
    put("/api/chat/image") {
        call.require_user() ?: return@put
        val hash = call.request.queryParameters["hash"].orEmpty()
        val bytes = call.receive<ByteArray>()
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        if (digest != hash) return@put call.json(JSONObject().put("message", "hash mismatch"), HttpStatusCode.BadRequest)
        image_file(hash).apply { parentFile.mkdirs() }.writeBytes(bytes)
        call.json(JSONObject().put("ok", true))
    }
    get("/api/chat/image") {
        call.require_user() ?: return@get
        val file = image_file(call.request.queryParameters["hash"].orEmpty())
        if (!file.exists()) return@get call.respondText("", status = HttpStatusCode.NotFound)
        call.respondBytes(file.readBytes(), ContentType.Image.JPEG)
    }
}
