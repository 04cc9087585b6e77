// Stand-in for the text-generation model (POST /api/generate-text), which the app only asks for
// chat titles (chat/TitleGenerator.kt): the title is the start of the prompt's first "User:" line
// (4 words, or 8 characters of unspaced text), as "English | Chinese" or "Chinese | English" in the
// order the prompt asks for.
package education.poly.tutor.stubs.server

import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import org.json.JSONObject

fun Route.generate_text_routes() {
    post("/api/generate-text") {
        call.require_user() ?: return@post
        val prompt = JSONObject(call.receiveText()).getString("prompt")
        val said = prompt.substringAfter("User: ").substringBefore("\n").trim()
        val short = if (' ' in said) said.split(" ").take(4).joinToString(" ") else said.take(8)
        val english = if (has_han(short)) "Chat: $short" else short
        val chinese = if (has_han(short)) short else "聊天：$short"
        val english_first = "English title | Chinese title" in prompt
        call.json(JSONObject().put("text", if (english_first) "$english | $chinese" else "$chinese | $english"))
    }
}
